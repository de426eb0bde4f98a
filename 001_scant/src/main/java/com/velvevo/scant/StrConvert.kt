/*
 * Ant task that copies one project property's value into new properties holding its upper-, lower-
 * and title-case forms.
 */
package com.velvevo.scant

import org.apache.tools.ant.BuildException
import org.apache.tools.ant.taskdefs.Ant

class StrConvert : Ant() {
    var property: String? = null
    var upper: String? = null
    var lower: String? = null
    var title: String? = null

    @Throws(BuildException::class)
    override fun execute() {
        // Nothing is set when the source name or its value is null.
        property?.also { p -> project.getProperty(p)?.also  {pv ->
            project.setNewProperty(upper ?: "$p~upperCase"
                , pv.uppercase())
            project.setNewProperty(lower ?: "$p~lowerCase"
                , pv.lowercase())
            // Empty or one-character values are simply upper-cased, so "x" gives "X".
            if (pv.length>1) {
                project.setNewProperty(title ?: "$p~title"
                    , pv.substring(0,1).uppercase()+pv.substring(1).lowercase())
            } else {
                project.setNewProperty(title ?: "$p~title"
                    , pv.uppercase())
            }
        }}
    }



}
