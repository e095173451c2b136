// Stand-in for the IDE platform (the host), not the platform itself: a settings panel built from rows,
// as a Swing JPanel.
package com.intellij.ui.dsl.builder

import java.awt.Color
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GridLayout
import java.awt.event.ActionEvent
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

fun panel(init: Panel.() -> Unit): JPanel = Panel().apply(init).component

class Panel internal constructor() {
    internal val component = JPanel(GridLayout(0, 1))

    fun row(init: Row.() -> Unit) {
        component.add(Row().apply(init).component)
    }
}

class Row internal constructor() {
    internal val component = JPanel(FlowLayout(FlowLayout.LEFT))

    fun label(text: String): Cell<JLabel> = cell(JLabel(text))

    fun button(text: String, actionListener: (event: ActionEvent) -> Unit): Cell<JButton> =
        cell(JButton(text).apply { addActionListener { actionListener(it) } })

    private fun <T : JComponent> cell(cellComponent: T): Cell<T> {
        component.add(cellComponent)
        return Cell(cellComponent, component)
    }
}

class Cell<T : JComponent> internal constructor(val component: T, private val row: JPanel) {
    fun bold(): Cell<T> = apply { component.font = component.font.deriveFont(Font.BOLD) }

    /**
     * Adds the comment as a gray label after the cell in the same row, whereas the platform's UI
     * DSL places a cell's comment under it.
     */
    fun comment(text: String): Cell<T> = apply { row.add(JLabel(text).apply { foreground = Color.GRAY }) }
}
