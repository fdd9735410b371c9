package com.galverex.mobile.ui

/** The transform + transition-effect state applied to one media layer each frame. */
data class LayerMotion(
    val alpha: Float = 1f,
    val offsetX: Float = 0f,
    val offsetY: Float = 0f,
    val scaleX: Float = 1f,
    val scaleY: Float = 1f,
    val rotationZ: Float = 0f,
    val rotationX: Float = 0f,
    val rotationY: Float = 0f,
    val cameraDistance: Float = 8f,
    val clipLeft: Float = 0f,
    val clipTop: Float = 0f,
    val clipRight: Float = 0f,
    val clipBottom: Float = 0f,
    val blurX: Float = 0f,
    val blurY: Float = 0f,
    /** Circle-wipe amount, or -1 = no circle wipe. */
    val circleClip: Float = -1f,
    /** Blinds coverage, or -1 = off. */
    val blinds: Float = -1f,
    /** Clock-sweep progress, or -1 = off. */
    val clockSweep: Float = -1f,
    /** Split-wipe coverage, 0 = off. */
    val splitX: Float = 0f,
    /** Glitch intensity, 0 = off. */
    val glitch: Float = 0f,
    val glitchSeed: Int = 0,
    /** Tilt-shift strength, 0 = off. */
    val tiltShift: Float = 0f,
) {
    /**
     * Computed once at construction, so copy() recomputes these flags. Any positive inset turns
     * clipping on; zero or negative insets count as none.
     */
    val hasClip: Boolean = clipLeft > 0f || clipTop > 0f || clipRight > 0f || clipBottom > 0f
    /**
     * Blur under 0.05 on both axes counts as none, so tiny leftover values skip blurring. For
     * example, blurX 0.04 with blurY 0 gives false.
     */
    val hasBlur: Boolean = blurX > 0.05f || blurY > 0.05f
    /** True when a circle, blinds or clock-sweep wipe is active. */
    val hasShapeClip: Boolean = circleClip >= 0f || blinds >= 0f || clockSweep >= 0f
    /** True when this frame needs the custom-draw layer. */
    val needsCustomDraw: Boolean = hasClip || hasShapeClip || splitX > 0f || glitch > 0f || tiltShift > 0f
}
