// Stand-in for Line.setHasGradientToTransparent of a hellocharts fork that no registry serves; the
// served hellocharts 1.5.8 draws no gradient, so a filled line keeps its plain fill.
package lecho.lib.hellocharts.model

fun Line.setHasGradientToTransparent(hasGradientToTransparent: Boolean): Line = this
