/*
 * Collects child elements and an optional text content, then builds them into a new ef:result
 * element. Children may come from any document, because toElement deep-imports them into a
 * document of its own.
 */
package com.ef.servicemanager;

import com.ef.EfUtils;
import com.ef.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EFResult {

        
        /**
         * Kept in insertion order; each one is copied only when toElement runs, so later changes
         * to an added element show up in later results.
         */
        private final List<Element> childs = new ArrayList<>();
        private String content;
        
        public EFResult( final String content ) {
                this.content = content;
        }
        
        public Element toElement() {
        	
        	// Each call builds a separate document, so results returned by earlier calls stay
        	// independent of this one.
        	Document doc = XMLUtils.emptyDocument();
        	
        	Element result = doc.createElementNS( Utils.EF_NAMESPACE, "ef:result" );
        	doc.appendChild( result );
        	
        	for ( Element child : childs ) {
        		// importNode with deep=true copies the whole subtree and leaves the original in
        		// its own document.
        		result.appendChild( doc.importNode( child, true ) );
        	}
        	
        	// The text node is appended after all children, so it always comes last in the result.
        	if ( !EfUtils.isVoid( content ) ) {
        		result.appendChild( doc.createTextNode( content ) );
        	}
        	
        	return result;
        }
        
        public String getContent() {
            return content;
        }

        public void setContent( final String content ) {
            this.content = content;
        }

        public void appendChild ( final Element child ) {
            childs.add( child );
        }
    }
