package org.taltador.pocketcheck.ui.component

import org.taltador.pocketcheck.data.model.Profile

/** LazyColumn の contentType 未指定デフォルトと等価な null を返却。 */
internal object NoContentType : (Profile) -> Nothing? {
    /**
     * Every row gets the same null type, so all rows share one reuse pool.
     */
    override fun invoke(item: Profile): Nothing? = null
}
