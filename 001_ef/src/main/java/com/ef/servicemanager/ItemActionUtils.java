/*
 * Builds DOM elements for item-action lists: an ef:item-action-list root, and ef:item-action
 * entries, each holding an ef:name and one efactions child that opens a target, invokes a service
 * or runs JavaScript. A caller creates the list first, then creates actions with the same Document
 * and appends them to the list itself, because the create methods return each action unattached.
 * Optional attributes are set only when the value is not void, and each map entry becomes an
 * efactions:param child.
 */
package com.ef.servicemanager;

import com.ef.EfUtils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class ItemActionUtils {

    /**
     * The lowercased constant becomes the attribute name on the open element: HREF sets href, URI
     * sets uri.
     */
    public enum ItemActionOpenType { HREF, URI }
    
    // tag names declared as constants for code reuse
    private static final String EFACTIONS_OPEN_TAG = "efactions:open";
    private static final String EFACTIONS_INVOKE_SERVICE_TAG = "efactions:invoke-service";
    private static final String EFACTIONS_INVOKE_JAVASCRIPT_TAG = "efactions:invoke-javascript";
    private static final String EFACTIONS_PARAM_TAG = "efactions:param";
    private static final String EF_ITEM_ACTION_LIST_TAG = "ef:item-action-list";
    private static final String EF_ITEM_ACTION_TAG = "ef:item-action";
    private static final String EF_NAME_TAG = "ef:name";

    
    public static Element createItemActionInvokeJs( final Document doc, final String actionId,
            final String icon, final String name,
            final String confirmation, final String javascript )
            throws EFErrorException {
        
        final Element itemActionElem = createItemAction( doc, actionId, icon, name );
        final Element invokeJsElem = doc.createElementNS( "http://www.raldanor.com/2009/efactions",
                EFACTIONS_INVOKE_JAVASCRIPT_TAG );
        addConfirmation( invokeJsElem, confirmation );
        // The script is stored as the element's text content, while confirmation stays an
        // attribute and is not affected.
        invokeJsElem.setTextContent( javascript );
        itemActionElem.appendChild( invokeJsElem );
        
        return itemActionElem;
    }

    
    public static Element createItemActionInvokeService( final Document doc, final String actionId,
            final String icon, final String name,
            final String sdf, final String uri, final String confirmation, final Map<String,String> params )
            throws EFErrorException {
    
        final Element itemActionElem = createItemAction( doc, actionId, icon, name );
        final Element invokeServiceElem = doc.createElementNS( "http://www.raldanor.com/2009/efactions",
                EFACTIONS_INVOKE_SERVICE_TAG );
        addSdf( invokeServiceElem, sdf );
        addUri( invokeServiceElem, uri );
        addConfirmation( invokeServiceElem, confirmation );
        // params must not be null, since addParams iterates it directly; pass an empty map when
        // there are none.
        addParams( doc, invokeServiceElem, params );
        itemActionElem.appendChild( invokeServiceElem );
        
        return itemActionElem;
    }

    
    public static Element createItemActionList( final Document doc ) {

        final Element itemActionListElem = doc.createElementNS( Utils.EF_NAMESPACE, EF_ITEM_ACTION_LIST_TAG );
        // The list becomes the document element, so doc must not have a root yet; a second list in
        // the same document is rejected by DOM.
        doc.appendChild( itemActionListElem );
        itemActionListElem.setAttribute( "xmlns:ef", Utils.EF_NAMESPACE );
        // Both prefixes are declared on the root, so serialized output declares them once even
        // before any action is added.
        itemActionListElem.setAttribute( "xmlns:efactions", "http://www.raldanor.com/2009/efactions" );
            
        return itemActionListElem;
    }
    
    
    public static Element createItemActionOpen( final Document doc,
            final String actionId, final String icon, final String name,
            final ItemActionOpenType openType, final String openValue,
            final String confirmation, final boolean isBlank, final Map<String,String> params )
            throws EFErrorException {
        
        final Element itemActionElem = createItemAction( doc, actionId, icon, name );
        final Element openElem = doc.createElementNS( "http://www.raldanor.com/2009/efactions",  EFACTIONS_OPEN_TAG );
        // For example, URI with openValue "/x" produces uri="/x" on the open element.
        openElem.setAttribute( openType.toString().toLowerCase(), openValue );
        addTarget( openElem, isBlank );
        addConfirmation( openElem, confirmation );
        addParams( doc, openElem, params );
        itemActionElem.appendChild( openElem );
        
        return itemActionElem;
    }

    private static void addConfirmation( final Element efactionsElem, final String confirmation ) {

        if ( !EfUtils.isVoid( confirmation ) ) {
            efactionsElem.setAttribute( "confirmation", confirmation );
        }
    }
            
    private static void addParams( final Document doc, final Element efactionsElem,
            final Map<String,String> params ) {

        // Param children follow the map's iteration order, so a LinkedHashMap keeps them in
        // insertion order.
        for ( final Map.Entry<String,String> paramEntry : params.entrySet() ) {
            efactionsElem.appendChild( createParamElem( doc, paramEntry.getKey(), paramEntry.getValue() ) );
        }
    }
    
    private static void addSdf( final Element efactionsElem, final String sdf ) {
        
        if ( !EfUtils.isVoid( sdf ) ) {
            efactionsElem.setAttribute( "sdf", sdf );
        }
    }
    
    private static void addTarget( final Element efactionsElem, final boolean isBlank ) {
        if ( isBlank ) {
            efactionsElem.setAttribute( "target", "_blank" );
        }
    }
    
    private static void addUri( final Element efactionsElem, final String uri ) {

        if ( !EfUtils.isVoid( uri ) ) {
            efactionsElem.setAttribute( "uri", uri );
        }
    }
    
    private static Element createItemAction( final Document doc, final String actionId, final String icon,
            final String name ) throws EFErrorException {

        final Element itemActionElem = doc.createElementNS( Utils.EF_NAMESPACE, EF_ITEM_ACTION_TAG );
        // id and icon are set on every call, unlike the optional efactions attributes, which are
        // skipped when void.
        itemActionElem.setAttribute( "id", actionId );
        itemActionElem.setAttribute( "icon", icon );

        final Element nameElem = doc.createElementNS( Utils.EF_NAMESPACE, EF_NAME_TAG );
        nameElem.setTextContent( name );
        itemActionElem.appendChild( nameElem );

        return itemActionElem;
    }

    private static Element createParamElem ( final Document doc, final String id, final String value) {

        final Element paramElem = doc.createElementNS( "http://www.raldanor.com/2009/efactions", EFACTIONS_PARAM_TAG );
        paramElem.setAttribute( "id", id );
        // The value becomes the param's text content, and the key is stored in its id attribute.
        paramElem.setTextContent( value );

        return paramElem;
    }
    
    
    private ItemActionUtils() {}
}
