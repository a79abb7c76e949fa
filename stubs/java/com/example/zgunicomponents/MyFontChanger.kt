/*
 * Stand-in for the local Myanmar font component's MyFontChanger (com.example.zgunicomponents),
 * which no registry serves. Only what the app calls: MyFontChanger.changeFont(String) (from Java
 * as MyFontChanger.Companion.changeFont). It makes text fit the device's own Myanmar font, which
 * is Unicode: text that looks like Zawgyi is converted to Unicode with the mmtext stand-in, any
 * other text is returned as it is.
 */
package com.example.zgunicomponents

import mm.technomation.mmtext.mmtext

class MyFontChanger {
    companion object {
        fun changeFont(text: String): String =
            if (mmtext.isTextZawGyiProbably(text)) mmtext.processText(text, 0, true, false) else text
    }
}
