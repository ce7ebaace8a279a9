/*
 * Checks under Robolectric that each static int field in the app's R and RecyclerView's R classes
 * names the resource its id resolves to, by type and entry, and that 431 fields were checked in
 * all.
 */
package com.evbevex.aura.music

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Modifier

@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {

    @Test
    fun committedIdsResolveToTheirResources() {
        val resources = RuntimeEnvironment.getApplication().resources
        val rClasses = listOf(R::class.java, androidx.recyclerview.R::class.java)
        var checked = 0
        // styleable is skipped because its int fields are attribute indexes into arrays, not
        // resource ids.
        for (type in rClasses.flatMap { it.declaredClasses.toList() }.filter { it.simpleName != "styleable" }) {
            for (field in type.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == Int::class.javaPrimitiveType }) {
                val id = field.getInt(null)
                // An entry named A.B appears as a field named A_B, so dots are mapped to
                // underscores before comparing.
                assertEquals("${type.simpleName}.${field.name}", "${type.simpleName}/${field.name}",
                    resources.getResourceTypeName(id) + "/" + resources.getResourceEntryName(id).replace('.', '_'))
                checked++
            }
        }
        assertEquals(431, checked)
    }
}
