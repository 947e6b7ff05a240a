package com.raldanor.common.service;

import com.raldanor.common.utils.Utils;

import org.w3c.dom.Element;

/**
 * The {@code ef:action} that produced a result: its MIME type ({@code @result}), encoding,
 * output mode ({@code @output-mode}) and download name and disposition
 * ({@code @content-name}, {@code @content-mode}).
 */
public class ActionInfo {

    public enum OutputMode {
        /** the result is appended to the SDF page */
        NORMAL,
        /** the result's content is streamed as it is */
        REST
    }

    public enum ContentMode {
        inline, attachment
    }

    private final Element action;

    public ActionInfo(Element action) {
        this.action = action;
    }

    public String outputType() {
        String type = action.getAttribute("result");
        return Utils.isVoid(type) ? "text/xml" : type;
    }

    public String encoding() {
        String encoding = action.getAttribute("encoding");
        return Utils.isVoid(encoding) ? Utils.getDefaultCharset().name() : encoding;
    }

    public String contentName() {
        String name = action.getAttribute("content-name");
        return Utils.isVoid(name) ? null : name;
    }

    public ContentMode contentMode() {
        String mode = action.getAttribute("content-mode");
        return Utils.isVoid(mode) ? null : ContentMode.valueOf(mode.trim().toLowerCase());
    }

    public OutputMode outputMode() {
        return "rest".equalsIgnoreCase(action.getAttribute("output-mode")) ? OutputMode.REST : OutputMode.NORMAL;
    }
}
