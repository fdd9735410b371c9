package com.galverex.mobile.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galverex.mobile.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.random.Random

/**
 * Animation d'intro (timeline en deux temps) :
 *  1. Les étoiles tombent vers le logo et s'y accumulent (le logo se révèle peu à peu),
 *  2. Une fois le logo complet, on zoome sur le logo vers l'écran puis l'intro se ferme.
 * Une fois terminée, elle ne se rejoue pas (état mémorisé via rememberSaveable).
 * Un tap à n'importe quel moment saute l'animation.
 */
@Composable
fun IntroGate(content: @Composable () -> Unit) {
    // Saved across recreation so the intro is not replayed. contentShown is plain remember but
    // starts from this value.
    var finished by rememberSaveable { mutableStateOf(false) }
    // Le contenu n'est composé qu'à la demande (= une fois le logo entièrement révélé)
    var contentShown by remember { mutableStateOf(finished) }
    // One animatable drives both the app fade-in here and the intro zoom (exit). If the intro is
    // already finished, it starts at 1 so the content appears immediately.
    val composeApp = remember { Animatable(if (finished) 1f else 0f) }
    val scope = rememberCoroutineScope()

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        if (contentShown) {
            Box(
                modifier = Modifier.fillMaxSize().graphicsLayer {
                    val p = composeApp.value
                    alpha = p
                    // The content grows from 90% to full size as it fades in.
                    val s = 0.9f + 0.1f * p
                    scaleX = s; scaleY = s
                }
            ) { content() }
        }
        if (!finished) {
            // A tap calls onFinish directly. Setting finished removes IntroAnimation and cancels
            // its LaunchedEffect, so the content is snapped to fully visible.
            IntroAnimation(
                composeApp = composeApp,
                onComposeApp = { contentShown = true },
                onFinish = {
                    contentShown = true
                    finished = true
                    scope.launch { composeApp.snapTo(1f) }
                },
            )
        }
    }
}

@Composable
private fun IntroAnimation(
    composeApp: Animatable<Float, AnimationVector1D>,
    onComposeApp: () -> Unit,
    onFinish: () -> Unit,
) {
    // Toujours la dernière version des callbacks (sinon le LaunchedEffect,
    // lancé une seule fois, garderait d'anciennes références)
    val currentComposeApp by rememberUpdatedState(onComposeApp)
    val currentFinish by rememberUpdatedState(onFinish)

    val fall = remember { Animatable(0f) }
    val titleFade = remember { Animatable(0f) }
    val exit = composeApp

    val stars = remember {
        // The fixed seed gives the same star layout every time the intro is composed.
        val rnd = Random(7)
        val palette = listOf(
            Color.White,
            Color(0xFFE0F2FE), Color(0xFFBAE6FD), Color(0xFF7DD3FC), Color(0xFFD1D5DB),
        )
        List(STAR_COUNT) {
            // Start times stay below 0.55 and each flight lasts 0.45 of the fall, so every star
            // has landed when fall reaches 1 (0.55 + 0.45 = 1.0).
            Star(
                angle = rnd.nextFloat() * 2f * PI.toFloat(),
                startDistance = 0.35f + rnd.nextFloat() * 0.95f,
                start = rnd.nextFloat() * 0.55f,
                radiusDp = 0.8f + rnd.nextFloat() * 1.8f,
                color = palette[rnd.nextInt(palette.size)],
            )
        }
    }

    LaunchedEffect(Unit) {
        repeat(3) { withFrameNanos { } }
        fall.animateTo(1f, tween(FALL_MS, easing = LinearEasing))
        titleFade.animateTo(1f, tween(350))
        // Called before the hold, so the main screen is composed while still invisible (composeApp
        // is still 0).
        currentComposeApp()               // l'écran principal se compose juste avant le zoom
        delay(HOLD_MS)                    // le logo reste 1.2 s avant de zoomer
        composeApp.animateTo(1f, tween(ZOOM_MS, easing = FastOutSlowInEasing))
        currentFinish()
    }

    // This is a lambda rather than a value, so fall is read inside graphicsLayer, and the logo
    // updates on each frame without recomposing.
    val revealed = remember(stars, fall) {
        { stars.count { starProgress(it, fall.value) >= 1f } / STAR_COUNT.toFloat() }
    }
    val interaction = remember { MutableInteractionSource() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            // Phase 2 : on se rapproche du logo et on efface l'intro vers l'écran
            .graphicsLayer {
                val p = exit.value
                val s = 1f + 3f * p * p
                scaleX = s; scaleY = s
                // The intro stays opaque until the zoom is 30% done, then fades out and is fully
                // transparent at 85% (0.3 + 0.55). Meanwhile it scales up to 4x at the end (1 + 3
                // × 1²).
                alpha = 1f - ((p - 0.3f) / 0.55f).coerceIn(0f, 1f)
            }
            .background(Color.Black)
            .clickable(interactionSource = interaction, indication = null, onClick = { currentFinish() }),
        contentAlignment = Alignment.Center,
    ) {
        // Phase 1 : les étoiles convergent vers le centre et s'accumulent
        Canvas(modifier = Modifier.fillMaxSize()) {
            val f = fall.value
            val center = Offset(size.width / 2f, size.height / 2f)
            val maxDist = kotlin.math.hypot(size.width, size.height) / 2f
            for (s in stars) {
                val p = starProgress(s, f)
                if (p <= 0f || p >= 1f) continue   // invisible avant son départ et dans le logo
                // Trajectoire accélérée (x²) : ça démarre doucement, ça part de plus en plus vite
                val accel = p * p
                // startDistance runs from 0.35 to 1.3, so some stars begin beyond the
                // half-diagonal, off screen.
                val dist = maxDist * s.startDistance * (1f - accel)
                val cos = kotlin.math.cos(s.angle)
                val sin = kotlin.math.sin(s.angle)
                val head = Offset(center.x + dist * cos, center.y + dist * sin)
                // Each star fades in over the first 12% of its flight and out over the last 10%.
                val alpha = ((p / 0.12f).coerceAtMost(1f)) * (((1f - p) / 0.10f).coerceAtMost(1f))
                // Traînée en deux segments décalés : dégradé visible tout le long du tir
                val tailLen = (14.dp.toPx() + 70.dp.toPx() * accel) * s.startDistance
                val tail = Offset(
                    head.x + tailLen * cos,
                    head.y + tailLen * sin,
                )
                val mid = Offset((head.x + tail.x) / 2f, (head.y + tail.y) / 2f)
                val sw = s.radiusDp.dp.toPx()
                drawLine(s.color, start = head, end = mid, strokeWidth = sw,
                    cap = StrokeCap.Round, alpha = alpha * 0.6f)
                drawLine(s.color, start = mid, end = tail, strokeWidth = sw * 0.7f,
                    cap = StrokeCap.Round, alpha = alpha * 0.2f)
                drawCircle(s.color.copy(alpha = alpha), radius = s.radiusDp.dp.toPx(), center = head)
            }
        }

        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            // Le logo se révèle au fil des étoiles qui le composent
            Image(
                painter = painterResource(R.drawable.ic_launcher_foreground),
                contentDescription = "GalveRex Monitor",
                modifier = Modifier
                    .size(220.dp)
                    .graphicsLayer {
                        // The 1.15 factor makes the logo fully opaque once about 87% of the stars
                        // have landed (1 / 1.15), before the last ones arrive.
                        val p = (revealed() * 1.15f).coerceIn(0f, 1f)
                        alpha = p
                        val s = 0.85f + 0.15f * p
                        scaleX = s; scaleY = s
                    },
            )
            Text(
                "My Business Companion",
                modifier = Modifier.graphicsLayer {
                    alpha = titleFade.value
                    translationY = 18f * (1f - titleFade.value)
                },
                color = Color(0xFF9CA3AF), fontSize = 14.sp, fontWeight = FontWeight.Medium,
                letterSpacing = 1.sp,
            )
        }
    }
}

// Avancement d'une étoile (0 = pas encore partie, 1 = arrivée dans le logo)
private fun starProgress(star: Star, fall: Float): Float = ((fall - star.start) / 0.45f).coerceIn(0f, 1f)

/**
 * The revealed fraction advances in steps of 1/160.
 */
private const val STAR_COUNT = 160
// Durée de la chute des étoiles
private const val FALL_MS = 2000

// Temps de maintien du logo (entièrement révélé) avant le zoom final
private const val HOLD_MS = 1200L

// Durée du zoom final vers l'écran principal
private const val ZOOM_MS = 1600

private class Star(
    val angle: Float,
    val startDistance: Float,
    val start: Float,
    val radiusDp: Float,
    val color: Color,
)
