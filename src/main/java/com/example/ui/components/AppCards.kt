/*
 * Reusable Compose cards for a TV-style interface: a poster card with an optional cover, badge and
 * rating, a category chip, a subscription list card and an episode card with watch progress. Each
 * card builds the same outer modifier chain. It starts from the caller's modifier, then clips to a
 * shape, then draws a background, then a 1.dp border, and ends with tvFocusable, which gets the
 * shape, the focus border color, a per-card focusedScale and the click callback. The components
 * keep no state of their own, so every visual difference comes from their parameters. Optional
 * data such as cover URL, badge, rating, thumbnail and progress is checked for null or blank
 * before anything is drawn for it.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.data.local.entity.SeriesProgressEntity
import com.example.domain.model.DeviceListModel
import com.example.domain.model.EpisodeItem
import com.example.domain.model.XtreamCategory
import com.example.ui.theme.AppCorners
import com.example.ui.theme.AppSpacing
import com.example.ui.theme.StatusActiveText
import com.example.ui.theme.TvCardBackground
import com.example.ui.theme.TvFocusBorder
import com.example.ui.theme.TvPrimaryBlue
import com.example.ui.theme.TvSecondaryBlue
import com.example.ui.theme.TvSurface
import com.example.ui.theme.TvSurfaceVariant
import com.example.ui.theme.TvTextMuted
import com.example.ui.theme.TvTextSecondary

/**
 * Cartão minimalista e adaptativo que permite reutilizar o padrão visual de pôsteres de filmes,
 * séries e canais em qualquer aspecto solicitado (aspectRatio configurável).
 */
@Composable
fun AppContentCard(
    title: String,
    coverUrl: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    rating: String? = null,
    badgeText: String? = null,
    aspectRatio: Float = 0.72f,
    shape: Shape = AppCorners.md
) {
    // Clip comes before background and border, so both follow the same shape. The click callback
    // reaches the card only through tvFocusable, which also gets that shape and a focusedScale of
    // 1.05f.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(TvCardBackground)
            .border(1.dp, TvSurfaceVariant, shape)
            .tvFocusable(
                shape = shape,
                focusedBorderColor = TvFocusBorder,
                focusedScale = 1.05f,
                onClick = onClick
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // The cover's height comes from its width through aspectRatio. With the default 0.72f,
            // a card 180.dp wide gets a cover 180 / 0.72 = 250.dp tall. Clipping this box with the
            // same shape also rounds its lower corners where it meets the text area.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(aspectRatio)
                    .clip(shape)
                    .background(Color(0xFF101826)),
                contentAlignment = Alignment.Center
            ) {
                // A null, empty or whitespace-only URL skips image loading entirely and shows a
                // 32.dp Tv icon centered in the cover area instead.
                if (!coverUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = coverUrl,
                        contentDescription = "Capa de $title",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Icon(
                        imageVector = Icons.Default.Tv,
                        contentDescription = null,
                        modifier = Modifier.size(32.dp),
                        tint = TvTextSecondary
                    )
                }

                // The badge is declared after the image inside the same Box, so it paints on top
                // of the cover, and align(TopEnd) pins it to the upper-right corner. The first
                // padding offsets it from the edge, while the padding after background adds space
                // inside the dark pill around the text.
                if (!badgeText.isNullOrBlank()) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(AppSpacing.xs)
                            .clip(AppCorners.xs)
                            .background(Color(0xDD0B121C))
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        Text(
                            text = badgeText,
                            color = TvSecondaryBlue,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(AppSpacing.sm)
            ) {
                // The title is limited to one line and ellipsized, so long titles never change the
                // card's text height.
                Text(
                    text = title,
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The rating row and its 2.dp spacer appear only when rating has visible text and
                // is not exactly the string "0". Any other value, such as "7.5", is shown as given
                // beside the star.
                if (!rating.isNullOrBlank() && rating != "0") {
                    Spacer(modifier = Modifier.height(2.dp))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(3.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Star,
                            contentDescription = null,
                            tint = Color(0xFFFFC107),
                            modifier = Modifier.size(10.dp)
                        )
                        Text(
                            text = rating,
                            color = TvTextSecondary,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}

/**
 * Pílula interativa padronizada para selecionar e alternar Categorias da API Xtream.
 */
@Composable
fun AppCategoryChip(
    category: XtreamCategory,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 38.dp,
    shape: Shape = AppCorners.pill
) {
    // Selection drives both colors together: the primary blue fill with a white border when
    // selected, and the surface fill with the surface-variant border otherwise.
    val bgColor = if (isSelected) TvPrimaryBlue else TvSurface
    val borderColor = if (isSelected) Color.White else TvSurfaceVariant

    // Padding is applied after tvFocusable, so the horizontal AppSpacing.lg space lies inside the
    // clickable, focus-scaled area. The text is centered within the fixed height, 38.dp by
    // default.
    Box(
        modifier = modifier
            .height(height)
            .clip(shape)
            .background(bgColor)
            .border(1.dp, borderColor, shape)
            .tvFocusable(
                shape = shape,
                focusedBorderColor = TvFocusBorder,
                focusedScale = 1.06f,
                onClick = onClick
            )
            .padding(horizontal = AppSpacing.lg),
        contentAlignment = Alignment.Center
    ) {
        // Only categoryName is displayed. The weight switches from Medium to Bold when isSelected
        // is true.
        Text(
            text = category.categoryName,
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
        )
    }
}

/**
 * Cartão de item de lista / assinatura Xtream (DeviceListModel).
 */
@Composable
fun AppListCard(
    list: DeviceListModel,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = AppCorners.lg
) {
    // Here too the padding follows tvFocusable, so the whole padded card, not just its text, is
    // the focus and click target, scaled by 1.03f when focused.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(TvCardBackground)
            .border(1.dp, TvSurfaceVariant, shape)
            .tvFocusable(
                shape = shape,
                focusedBorderColor = TvFocusBorder,
                focusedScale = 1.03f,
                onClick = onClick
            )
            .padding(AppSpacing.lg),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all width left over after the status badge, so a
            // long title ellipsizes rather than pushing the badge out of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = list.title,
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = "Fonte: ${list.sourceName}",
                    color = TvTextSecondary,
                    fontSize = 12.sp
                )
                // The expiration line is left out when formattedExpiration is empty or blank. When
                // present it uses a monospace font.
                if (list.formattedExpiration.isNotBlank()) {
                    Text(
                        text = "Validade: ${list.formattedExpiration}",
                        color = TvTextMuted,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
            // AppStatusBadge receives the list's status as is and sits at the right end of the row
            // because of SpaceBetween.
            AppStatusBadge(list.status)
        }
    }
}

/**
 * Cartão de episódio com miniatura, título, progresso e sinopse.
 */
@Composable
fun AppEpisodeCard(
    episode: EpisodeItem,
    progress: SeriesProgressEntity?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = AppCorners.md
) {
    // The card has a fixed 84.dp height. After the vertical AppSpacing.sm padding, the 60.dp
    // thumbnail and the text column must fit in what remains.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(84.dp)
            .clip(shape)
            .background(TvCardBackground)
            .border(1.dp, TvSurfaceVariant, shape)
            .tvFocusable(
                shape = shape,
                focusedBorderColor = TvFocusBorder,
                focusedScale = 1.03f,
                onClick = onClick
            )
            .padding(horizontal = AppSpacing.md, vertical = AppSpacing.sm),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.md)
        ) {
            // The thumbnail box is always 80 by 60 dp whatever the source image's proportions, and
            // ContentScale.Crop fills it by trimming the overflow.
            Box(
                modifier = Modifier
                    .size(80.dp, 60.dp)
                    .clip(AppCorners.sm)
                    .background(Color(0xFF142033)),
                contentAlignment = Alignment.Center
            ) {
                // This uses the same blank-URL fallback as AppContentCard, but with a 24.dp
                // PlayArrow icon.
                if (!episode.image.isNullOrBlank()) {
                    AsyncImage(
                        model = episode.image,
                        contentDescription = "Thumbnail do episódio",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = TvSecondaryBlue
                    )
                }
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs)
                ) {
                    // The heading reads "E3 • Pilot" for episodeNum 3 and title "Pilot".
                    // weight(1f) lets the progress badge keep its natural width while the heading
                    // ellipsizes.
                    Text(
                        text = "E${episode.episodeNum} • ${episode.title}",
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    // With no progress record, no badge is shown. A completed record shows
                    // "Concluído" whatever its positions are. An incomplete one shows a percentage
                    // only when both positionMs and durationMs are positive, which also rules out
                    // dividing by zero below.
                    if (progress != null) {
                        if (progress.completed) {
                            Box(
                                modifier = Modifier
                                    .clip(AppCorners.xs)
                                    .background(Color(0x1A00C853))
                                    .padding(horizontal = 5.dp, vertical = 1.dp)
                            ) {
                                Text(
                                    text = "✓ Concluído",
                                    color = StatusActiveText,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        } else if (progress.positionMs > 0 && progress.durationMs > 0) {
                            // This uses integer division: 45 000 ms of 60 000 gives 4 500 000 / 60
                            // 000 = 75. A tiny position such as 300 ms gives 0, which is raised to
                            // 1. A position at or past the duration gives 100 or more, which is
                            // cut to 99. So an incomplete episode never reads 0% or 100%.
                            val percentage = (progress.positionMs * 100 / progress.durationMs).coerceIn(1, 99)
                            Box(
                                modifier = Modifier
                                    .clip(AppCorners.xs)
                                    .background(Color(0x1A0084FF))
                                    .padding(horizontal = 5.dp, vertical = 1.dp)
                            ) {
                                Text(
                                    text = "$percentage% assistido",
                                    color = TvSecondaryBlue,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }
                Spacer(modifier = Modifier.height(2.dp))
                // Only a null plot gets the fallback text. The synopsis is capped at two lines
                // with an ellipsis so it fits the fixed card height.
                Text(
                    text = episode.plot ?: "Sem sinopse disponível.",
                    color = TvTextSecondary,
                    fontSize = 11.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
