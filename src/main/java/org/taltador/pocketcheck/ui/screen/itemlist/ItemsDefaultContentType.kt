/*
 * Default content-type selector that returns null for every item.
 */
package org.taltador.pocketcheck.ui.screen.itemlist

/**
 * LazyListScope.itemsのcontentType既定値（常にnull）。
 */
internal object ItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
