// Stand-in for the framework's colour chooser: a plain Swing colour chooser.
package ilog.views.util.swing.color;

import javax.swing.JColorChooser;

public class IlvJColorChooser extends JColorChooser
{
}
