package org.taltador.pocketcheck.ui.component

import org.taltador.pocketcheck.data.model.Profile

/** LazyColumn の items(items, key = ...) で index から項目の key を求める。 */
internal class ItemKeyLookup(
    private val key: (Profile) -> Any,
    private val items: List<Profile>
) : (Int) -> Any {
    /**
     * Keys must be unique across items, because LazyColumn rejects a repeated key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
