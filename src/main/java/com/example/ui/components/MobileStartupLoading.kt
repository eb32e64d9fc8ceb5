/*
 * Draws a full-screen startup loading view: a dark vertical gradient behind a centered column with
 * the logo, a cyan spinner and a fixed loading label. It takes no parameters and reads no state,
 * so it shows the same content until the caller removes it from composition. The spinner has no
 * progress value and animates by itself.
 */
package com.example.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R

/**
 * Loading inicial: fundo escuro, logo centralizado, spinner ciano e "Carregando..." abaixo do spinner.
 */
@Composable
fun MobileStartupLoading() {
    // The Box fills the screen and centers its one child on both axes, so the column sits in the
    // middle on any screen size.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF04112C),
                        Color(0xFF02091F),
                        Color(0xFF030A25)
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // Arrangement.Top only stacks the children inside the column; the column's place on screen
        // comes from the Box's centering.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // ContentScale.Fit keeps the logo's aspect ratio inside the 240 by 80 dp area, so a
            // larger image is shrunk rather than cropped.
            Image(
                painter = painterResource(R.drawable.lc_player_logo),
                contentDescription = "LC Player",
                modifier = Modifier
                    .width(240.dp)
                    .height(80.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(Modifier.height(32.dp))
            CircularProgressIndicator(
                modifier = Modifier.size(32.dp),
                color = Color(0xFF00D9FF),
                strokeWidth = 3.dp
            )
            Spacer(Modifier.height(16.dp))
            Text(
                text = "Carregando...",
                color = Color(0xFF8DC8FF),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
