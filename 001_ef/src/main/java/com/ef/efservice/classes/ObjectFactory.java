package com.ef.efservice.classes;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * generated in the com.ef.efservice.classes package.
 * <p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 */

@XmlRegistry
public class ObjectFactory {

    private static final QName _Spooler_QNAME = new QName("http://www.raldanor.com/2000/RaldaNor", "spooler");
    private static final QName _Service_QNAME = new QName("http://www.raldanor.com/2000/RaldaNor", "service");
    private static final QName _EmbedWithOption_QNAME = new QName("http://www.raldanor.com/2000/RaldaNor", "with-option");
    private static final QName _OptionApplyAcl_QNAME = new QName("http://www.raldanor.com/2000/RaldaNor", "apply-acl");
    private static final QName _OptionFileFilter_QNAME = new QName("http://www.raldanor.com/2000/RaldaNor", "file-filter");
    private static final QName _OptionOption_QNAME = new QName("http://www.raldanor.com/2000/RaldaNor", "option");
    private static final QName _OptionOptionGroup_QNAME = new QName("http://www.raldanor.com/2000/RaldaNor", "option-group");
    private static final QName _OptionEmbed_QNAME = new QName("http://www.raldanor.com/2000/RaldaNor", "embed");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.ef.efservice.classes
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Service }
     */
    public Service createService() {
        return new Service();
    }

    /**
     * Create an instance of {@link Spooler }
     */
    public Spooler createSpooler() {
        return new Spooler();
    }

    /**
     * Create an instance of {@link Metadata }
     */
    public Metadata createMetadata() {
        return new Metadata();
    }

    /**
     * Create an instance of {@link OptionGroup }
     */
    public OptionGroup createOptionGroup() {
        return new OptionGroup();
    }

    /**
     * Create an instance of {@link WithOption }
     */
    public WithOption createWithOption() {
        return new WithOption();
    }

    /**
     * Create an instance of {@link Name }
     */
    public Name createName() {
        return new Name();
    }

    /**
     * Create an instance of {@link Action }
     */
    public Action createAction() {
        return new Action();
    }

    /**
     * Create an instance of {@link Embed }
     */
    public Embed createEmbed() {
        return new Embed();
    }

    /**
     * Create an instance of {@link FileFilter }
     */
    public FileFilter createFileFilter() {
        return new FileFilter();
    }

    /**
     * Create an instance of {@link ApplyAcl }
     */
    public ApplyAcl createApplyAcl() {
        return new ApplyAcl();
    }

    /**
     * Create an instance of {@link Info }
     */
    public Info createInfo() {
        return new Info();
    }

    /**
     * Create an instance of {@link Option }
     */
    public Option createOption() {
        return new Option();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Spooler }{@code >}
     */
    @XmlElementDecl(namespace = "http://www.raldanor.com/2000/RaldaNor", name = "spooler")
    public JAXBElement<Spooler> createSpooler(Spooler value) {
        return new JAXBElement<Spooler>(_Spooler_QNAME, Spooler.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Service }{@code >}
     */
    @XmlElementDecl(namespace = "http://www.raldanor.com/2000/RaldaNor", name = "service")
    public JAXBElement<Service> createService(Service value) {
        return new JAXBElement<Service>(_Service_QNAME, Service.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link WithOption }{@code >}
     */
    @XmlElementDecl(namespace = "http://www.raldanor.com/2000/RaldaNor", name = "with-option", scope = Embed.class)
    public JAXBElement<WithOption> createEmbedWithOption(WithOption value) {
        return new JAXBElement<WithOption>(_EmbedWithOption_QNAME, WithOption.class, Embed.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ApplyAcl }{@code >}
     */
    @XmlElementDecl(namespace = "http://www.raldanor.com/2000/RaldaNor", name = "apply-acl", scope = Option.class)
    public JAXBElement<ApplyAcl> createOptionApplyAcl(ApplyAcl value) {
        return new JAXBElement<ApplyAcl>(_OptionApplyAcl_QNAME, ApplyAcl.class, Option.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link FileFilter }{@code >}
     */
    @XmlElementDecl(namespace = "http://www.raldanor.com/2000/RaldaNor", name = "file-filter", scope = Option.class)
    public JAXBElement<FileFilter> createOptionFileFilter(FileFilter value) {
        return new JAXBElement<FileFilter>(_OptionFileFilter_QNAME, FileFilter.class, Option.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Option }{@code >}
     */
    @XmlElementDecl(namespace = "http://www.raldanor.com/2000/RaldaNor", name = "option", scope = Option.class)
    public JAXBElement<Option> createOptionOption(Option value) {
        return new JAXBElement<Option>(_OptionOption_QNAME, Option.class, Option.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link OptionGroup }{@code >}
     */
    @XmlElementDecl(namespace = "http://www.raldanor.com/2000/RaldaNor", name = "option-group", scope = Option.class)
    public JAXBElement<OptionGroup> createOptionOptionGroup(OptionGroup value) {
        return new JAXBElement<OptionGroup>(_OptionOptionGroup_QNAME, OptionGroup.class, Option.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Embed }{@code >}
     */
    @XmlElementDecl(namespace = "http://www.raldanor.com/2000/RaldaNor", name = "embed", scope = Option.class)
    public JAXBElement<Embed> createOptionEmbed(Embed value) {
        return new JAXBElement<Embed>(_OptionEmbed_QNAME, Embed.class, Option.class, value);
    }

}
