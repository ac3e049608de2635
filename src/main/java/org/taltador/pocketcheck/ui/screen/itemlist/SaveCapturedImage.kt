/*
 * Saves the camera's captured photo in compressed form and hands the returned path to the view
 * model as the pending image. tempImageUri has to be non-null when this runs, because it is
 * force-unwrapped.
 */
package org.taltador.pocketcheck.ui.screen.itemlist

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import org.taltador.pocketcheck.util.ImageUtils

/**
 * カメラ撮影結果を圧縮保存し、保存先パスをViewModelに渡す。
 */
internal class SaveCapturedImage(
    private val context: Context,
    private val tempImageUri: Uri?,
    private val viewModel: ItemListViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val savedPath = ImageUtils.saveCompressedImage(context, tempImageUri!!)
        viewModel.setPendingImagePath(savedPath)
    }
}
