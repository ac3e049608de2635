/*
 * Maps a list index to a content type by applying the selector to the item at that index.
 */
package org.taltador.pocketcheck.ui.screen.itemlist

import org.taltador.pocketcheck.data.model.Item

/**
 * LazyListScope.itemsのcontentTypeをインデックスから引く。
 */
internal class ItemsContentTypeLookup(
    private val contentType: (Item) -> Any?,
    private val items: List<Item>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
