/*
 * Edits an IndexColorModel with a scrollable column of radio buttons, one per palette entry,
 * beside a color chooser. setColorModel builds the buttons from the model's RGB entries. Selecting
 * a button loads its color into the chooser. Each chooser change recolors that button, and
 * updateColorModel then builds a new model from all button colors and hands it to the property
 * editor. The updating flag and the temporary null in selectButton keep these two directions from
 * feeding back into each other.
 */
package ilog.views.maps.beans.editor;

import ilog.views.util.swing.color.IlvJColorChooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class IlvIndexColorModelEditor extends JPanel
	implements IlvColorModelEditor 
{
    private final JPanel        colorButtonPanel;
    private final JScrollPane   scrollPane;
    
    final JColorChooser colorChooser;

    private IndexColorModel colorModel;
    /**
     * Button whose color the chooser currently edits; it is null after each rebuild until the user
     * picks a button, and chooser changes are ignored while it is null.
     */
    AbstractButton  selectedButton;
    IlvColorModelPropertyEditor propertyEditor;
    
    /** Whether the color model is updating itself. */
    private boolean updating;
    /**
     * One button per palette index, in index order; their background colors are the source for the
     * next model.
     */
    private AbstractButton[] colorButtons;

    public IlvIndexColorModelEditor(IlvColorModelPropertyEditor propertyEditor)
    {
        super(new BorderLayout());
        this.propertyEditor = propertyEditor;
        this.colorButtonPanel = new JPanel(new GridLayout(0,1));
        this.colorChooser = new IlvJColorChooser();
        colorChooser.getSelectionModel()
            .addChangeListener(new ChangeListener()
            {
                public void stateChanged(ChangeEvent e)
                {
                    if (selectedButton != null)
                    {
                        selectedButton.setBackground(colorChooser.getColor());
                        selectedButton.repaint();
                        updateColorModel();
                    }
                }
            });
        
        scrollPane = new JScrollPane(colorButtonPanel);
        
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        add(scrollPane , BorderLayout.BEFORE_LINE_BEGINS);
        add(colorChooser, BorderLayout.CENTER);
   }

    protected void updateColorModel()
    {
        // Needs setColorModel to have run first, since both the button array and the base model
        // come from it. getRGB keeps each entry's alpha, and three buttons give a three-entry map.
        int[] rgb = new int[colorButtons.length];
        for (int i = 0; i < rgb.length; i++)
        {
            rgb[i] = colorButtons[i].getBackground().getRGB();
        }
        IndexColorModel newColorModel = createIndexColorModel(colorModel, rgb);
        try
        {
            // While this is set, setColorModel returns at once, so a value pushed back to this
            // editor does not discard the buttons and the selection. The finally block clears it
            // even if setValue throws.
            updating = true;
            propertyEditor.setValue(newColorModel);
        }
        finally
        {
            updating = false;
        }
    }

    /**
     * The ColorModel passed in must be an IndexColorModel, because the transparent pixel is read
     * through a cast.
     */
    protected IndexColorModel createIndexColorModel(ColorModel cm,
            int[] rgb)
    {
        // Keeps the pixel size, alpha, transparent pixel and transfer type of the current model.
        // The map size comes from rgb.length.
        return new IndexColorModel(cm.getPixelSize(), rgb.length, rgb, 0, cm
                .hasAlpha(), ((IndexColorModel) cm).getTransparentPixel(), cm
                .getTransferType());
    }

    public void setColorModel(final ColorModel cm)
    {
        // Any other kind of color model is ignored and the current buttons stay.
        if (updating)
            return;
        if (cm instanceof IndexColorModel)
        {
        	colorButtonPanel.removeAll();
            colorModel = (IndexColorModel) cm;
            int[] buffer = new int[colorModel.getMapSize()];
            colorButtons = new AbstractButton[colorModel.getMapSize()];
            colorModel.getRGBs(buffer);
            ButtonGroup buttonGroup = new ButtonGroup();
			for (int i = 0; i < buffer.length; i++) {
				final JRadioButton button = new JRadioButton("[" + i + "]");
				// Models that also implement IlvColorIntervalLimitFormat label each button with
				// their formatted text for that index; other models keep the "[i]" label at a
				// fixed 48 by 24 size.
				if (colorModel instanceof IlvColorIntervalLimitFormat) {
					button.setText(((IlvColorIntervalLimitFormat) colorModel)
							.format(i));
				} else {
					button.setPreferredSize(new Dimension(48, 24));
				}
				// Opaque so the background color is actually painted; Color(..., true) keeps the
				// entry's alpha.
				button.setOpaque(true);
				button.setBackground(new Color(buffer[i], true));
				colorButtonPanel.add(button);
				buttonGroup.add(button);
				button.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						if (button.isSelected()) {
							selectButton(button);
						}
					}
				});
				colorButtons[i] = button;
			}
            // Clears the selection so the chooser edits nothing until the user picks a button from
            // the new set.
            this.selectedButton = null;
            
            // Width fits the button column plus 4 pixels and the scrollbar, which is always shown;
            // height matches the chooser so both sides line up.
            scrollPane.setPreferredSize(new Dimension(colorButtonPanel.getPreferredSize().width + 4
            								+ scrollPane.getVerticalScrollBar().getWidth(),
            								colorChooser.getPreferredSize().height));
        }
    }
   
    void selectButton(AbstractButton button)
    {
        // Cleared first so the change event raised by setColor neither recolors the previously
        // selected button nor rebuilds the model; only then does the new button become the edit
        // target.
        selectedButton = null;
        colorChooser.setColor(button.getBackground());
        selectedButton = button;     
    }
    
    public Component getComponent() {
    	return this;
    }
}
