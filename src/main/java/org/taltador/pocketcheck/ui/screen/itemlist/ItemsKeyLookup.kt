/*
 * Maps a list index to a key by applying the key selector to the item at that index.
 */
package org.taltador.pocketcheck.ui.screen.itemlist

import org.taltador.pocketcheck.data.model.Item

/**
 * LazyListScope.itemsのkeyをインデックスから引く。
 */
internal class ItemsKeyLookup(
    private val key: (Item) -> Any,
    private val items: List<Item>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
