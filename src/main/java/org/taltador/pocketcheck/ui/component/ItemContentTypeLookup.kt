package org.taltador.pocketcheck.ui.component

import org.taltador.pocketcheck.data.model.Profile

/** LazyColumn の items(items, contentType = ...) で index から項目の contentType を求める。 */
internal class ItemContentTypeLookup(
    private val contentType: (Profile) -> Any?,
    private val items: List<Profile>
) : (Int) -> Any? {
    /**
     * Maps a row index to its profile's content type. index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
