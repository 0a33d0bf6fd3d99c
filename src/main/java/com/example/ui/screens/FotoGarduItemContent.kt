/*
 * Draws one cell of a lazy list, found by index in a fixed list: a cropped 110dp thumbnail with a
 * caption below it. Tapping the thumbnail writes its URL into the shared besar state.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.data.GarduRepository
import com.example.data.api.EmsFotoGardu
import com.example.ui.theme.onSurfaceVariant
import com.example.ui.theme.surfaceContainerHigh

internal class FotoGarduItemContent(
    private val items: List<EmsFotoGardu>,
    private val besar: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int): Unit = items[index].let {
        // file_path must be non-null for every item shown, because a null path throws here.
        val url = GarduRepository.urlFoto(it.file_path!!)
        Column(
            modifier = Modifier.width(110.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // remember(url) keeps one click lambda per URL, so recomposing with the same photo
            // reuses it.
            AsyncImage(
                model = url,
                contentDescription = "Foto gardu",
                modifier = Modifier
                    .size(110.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(surfaceContainerHigh)
                    .clickable(onClick = remember(url) { { besar.value = url } }),
                contentScale = ContentScale.Crop
            )
            // Keeps the first ten characters of created_at, and a null timestamp gives an empty
            // string.
            val tgl = it.created_at?.take(10) ?: ""
            // The uploader name starts on a new line, which is why the text allows two lines. With
            // both fields null, the caption is empty.
            val namaPengunggah = it.uploaded_by_name?.let { n -> "\n$n" } ?: ""
            Text("$tgl$namaPengunggah", color = onSurfaceVariant, fontSize = 9.sp, maxLines = 2)
        }
    }
}
