package space.telritor.horizon.ui.theme

// The screens' lowercase names for the palette in Color.kt.

val bg = Bg
val panel = Panel
val panel2 = Panel2
val line = Line
val lineSoft = LineSoft
val text = Text
val muted = Muted
val faint = Faint
val brand = Brand
val mint = Mint
val amber = Amber
val red = Red
