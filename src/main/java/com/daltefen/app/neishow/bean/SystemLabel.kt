/*
 * Serializable mutable holder of a label name, catalog and selection flag, which start as empty
 * strings and false.
 */
package com.daltefen.app.neishow.bean

import java.io.Serializable

class SystemLabel : Serializable {

    var labelName = ""
    var catalog = ""
    var isSelected = false

    override fun toString(): String {
        return "SystemLabel{" +
                "labelName='" + labelName + '\'' +
                ", catalog='" + catalog + '\'' +
                ", isSelected=" + isSelected +
                '}'
    }

    companion object {
        /**
         * Fixed value, so instances serialized earlier still read back after compatible class
         * changes.
         */
        private const val serialVersionUID = 2617169362016636495L
    }
}
