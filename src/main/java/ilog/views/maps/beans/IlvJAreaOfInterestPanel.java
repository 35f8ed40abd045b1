package ilog.views.maps.beans;

import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.event.NamedPropertyEvent;
import ilog.views.event.NamedPropertyListener;
import ilog.views.maps.IlvAreaOfInterest;
import ilog.views.maps.IlvAreaOfInterestVector;
import ilog.views.maps.IlvAreasOfInterestProperty;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.util.IlvImageUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A <i>Swing</i> component to manage the areas of interest
 * of the manager of a view.
 * It is composed of a toolbar and a list of areas of interest.
 * The buttons of the toolbar are:
 *      - Go : zoom to the selected area of interest.
 *      - Store : stores the current viewpoint of the <code>IlvManagerView</code> in
 *      an area of interest
 *      - Remove : removes the selected area of interest.
 *      - Rename : renames the selected area of interest.
 *      - Refresh : refreshes the snap shot preview of the selected area of interest
 *      - Raise : set the selected area of interest at a higher position than its previous location 
 *      - Lower : set the selected area of interest at a lower position than its previous location 
 * The list of areas of interest includes a snap shot of the area
 * as an icon, and the name that was given to it.
 * <p>
 * You can zoom into an area of interest by double-clicking on it,
 * or by selecting it and pressing <code>ENTER</code>.
 * You can delete it  using the <code>Remove</code> button
 * in the toolbar or by selecting it in the list and
 * pressing <code>DELETE</code>.
 * You can refresh the preview of the selected area of interest
 * with the <code>Refresh</code> button of the toolbar.
 * You can redefine the name for an area of interest using the
 * <code>Rename</code> button of the toolbar.
 * If an area of interest is selected, pressing <code>SHIFT+DOWN</code>
 * or the Raise button of the toolbar increases the value of the index associated to it in the
 * list model, therefore changing the order in which the areas of interest of the list
 * are displayed.
 * Pressing <code>SHIFT+UP</code> or the Lower button of the toolbar decreases
 * the value of the index associated to it in the list model.
 *
 * @see ilog.views.maps.IlvAreasOfInterestProperty
 */
public class IlvJAreaOfInterestPanel extends JPanel implements ListSelectionListener {

    // Panel components
    private JList list;
    private JScrollPane scrollPane;
    private IlvManagerView view;
    private JToolBar toolbar = new JToolBar();
    private JButton removeButton = createButton("/icons/remove_action_icon.gif",
                                                "IlvJAreaOfInterestPanel.Remove");
    private JButton renameButton = createButton("/icons/rename_action_icon.gif",
                                                "IlvJAreaOfInterestPanel.Rename");
    private JButton refreshButton = createButton("/icons/refresharea_action_icon.gif",
                                                 "IlvJAreaOfInterestPanel.Refresh");
    private JButton raiseButton = createButton("/icons/raisearea_action_icon.gif",
                                               "IlvJAreaOfInterestPanel.Raise");
    private JButton lowerButton = createButton("/icons/lowerarea_action_icon.gif",
                                               "IlvJAreaOfInterestPanel.Lower");
    private JButton goButton = createButton("/icons/zoomtoarea_action_icon.gif",
                                            "IlvJAreaOfInterestPanel.Go");
    private JButton storeButton = createButton("/icons/storearea_action_icon.gif",
                                               "IlvJAreaOfInterestPanel.Store");
    private DoubleClickListener doubleClickListener = new DoubleClickListener();
    private boolean showLabels = true;

    // Keeps the list in sync with the areas of interest property of the manager
    NamedPropertyListener propertyListener = new NamedPropertyListener() {
	    public void propertyChanged(NamedPropertyEvent e)
	    {
		// The listener stays registered only while a view is set. This guard covers events that
		// arrive after the view becomes null.
		if (getView() == null)
		    return;
		if (e.getNewValue() instanceof IlvAreasOfInterestProperty) {
		    setAreasOfInterest(IlvAreasOfInterestProperty.GetAreasOfInterest(getView().getManager()));
		} else if (e.getOldValue() instanceof IlvAreasOfInterestProperty) {
		    if (e.getNewValue() == null) {
			setAreasOfInterest(new IlvAreaOfInterestVector());
		    } else {
			setAreasOfInterest(IlvAreasOfInterestProperty.GetAreasOfInterest(getView().getManager()));
		    }
		}
	    }
	};

    /**
     * Creates a button.
     * This method is used to create the toolbar's buttons.
     */
    static JButton createButton(String gifName, String key) {
	// Without a readable icon the button shows the localized name instead. The tooltip is always
	// read from the key with "Tip" appended.
	JButton button;
	try {
	    Image image = IlvImageUtil.getImageFromFile(IlvJAreaOfInterestPanel.class,
							gifName);
	    button = new JButton(new ImageIcon(image));
	} catch (IOException e) {
	    String name = IlvMapUtil.getString(IlvJAreaOfInterestPanel.class,
					       key);
	    button = new JButton(name);
	}
	String tip = IlvMapUtil.getString(IlvJAreaOfInterestPanel.class,
					  key + "Tip");
	button.setToolTipText(tip);
	button.setMargin(new Insets(2, 2, 2, 2));
	return button;
    }

    /**
     * Returns the <code>JList</code> of selectable
     * <code>IlvAreaOfInterest</code>s of the manager of the view.
     */
    public JList getList() {
	return list;
    }

    /**
     * Returns the toolbar of the panel.
     */
    public JToolBar getToolbar() {
	return toolbar;
    }

    /**
     * Returns the scroll pane of the panel.
     */
    JScrollPane getScrollPane() {
	return scrollPane;
    }

    /**
     * Returns the <code>Remove</code> button of the panel.
     */
    public JButton getRemoveButton() {
	return removeButton;
    }

    /**
     * Returns the <code>Refresh</code> button of the panel.
     */
    public JButton getRefreshButton() {
	return refreshButton;
    }

    /**
     * Returns the <code>Go</code> button of the panel.
     */
    public JButton getGoButton() {
	return goButton;
    }

    /**
     * Returns the <code>Raise</code> button of the panel.
     */
    public JButton getRaiseButton() {
	return raiseButton;
    }

    /**
     * Returns the <code>Lower</code> button of the panel.
     */
    public JButton getLowerButton() {
	return lowerButton;
    }

    /**
     * Returns the <code>Rename</code> button of the panel.
     */
    public JButton getRenameButton() {
	return renameButton;
    }

    /**
     * Returns the view for this panel.
     * @see #setView
     */
    public IlvManagerView getView() {
	return view;
    }

    /**
     * Constructor.
     */
    public IlvJAreaOfInterestPanel() {
	this(null, true, true, true);
    }

    /**
     * Sets the manager view used to read and store the
     * current area of interest.
     * @see #getView
     */
    public void setView(IlvManagerView view) {
	// Detaches from the old manager before switching, so that its later property changes can no
	// longer rebuild this panel's list.
	if (this.view != null) {
	    this.view.getManager().removeNamedPropertyListener(propertyListener);
	}
	this.view = view;
	if (this.view != null) {
	    // Builds the list before listening, so the panel shows the current areas even if no event
	    // ever fires.
	    setAreasOfInterest(IlvAreasOfInterestProperty.GetAreasOfInterest(this.view.getManager()));
	    this.view.getManager().addNamedPropertyListener(propertyListener);
	}
    }

    /**
     * Constructor.
     * @param view The manager view used to manage the area
     * of interest required.
     * @param storeEnabled Adds the button <code>Store</code>?
     * @param removeEnabled Adds the button <code>Remove</code>?
     * @param renameEnabled Adds the button <code>Rename</code>?
     */
    public IlvJAreaOfInterestPanel(IlvManagerView view,
				   boolean storeEnabled,
				   boolean removeEnabled,
				   boolean renameEnabled)
    {
	// The BorderLayout must be in place before setView, because setAreasOfInterest adds the scroll
	// pane to CENTER. The buttons already exist because field initializers run before this body.
	super(new BorderLayout());

	setView(view);
	if (view == null) {
	    setAreasOfInterest(new IlvAreaOfInterestVector());
	}

	toolbar.setFloatable(false);
	add(toolbar, BorderLayout.NORTH);
	if (storeEnabled) {
	    toolbar.add(storeButton);
	    storeButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
			// Returns null if the user cancels or enters an empty name, or if the view cannot be
			// mapped to latitude/longitude. Nothing is stored in that case.
			IlvAreaOfInterest location =
			    createLocationFromView(getView(), 64, true);
			if (location != null) {
			    // Appends to the manager's property model rather than to the panel's list
			    // directly.
			    DefaultListModel list = (DefaultListModel)
				IlvAreasOfInterestProperty.GetAreasOfInterest(getView().getManager());
			    list.addElement(location);
			}
		    }
		});
	}
	if (renameEnabled) {
	    toolbar.add(renameButton);
	    renameButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
			IlvAreaOfInterest location = getSelectedInterest();
			if (location == null) {
			    return;
			}
			String s =
			    (String)JOptionPane.showInputDialog(IlvJAreaOfInterestPanel.this,
								IlvMapUtil.getString(IlvJAreaOfInterestPanel.class,
										     "IlvJAreaOfInterestPanel.NameInvite"),
								IlvMapUtil.getString(IlvJAreaOfInterestPanel.class,
										     "IlvJAreaOfInterestPanel.RenameTitle"),
								JOptionPane.QUESTION_MESSAGE,
								null,
								null,
								location.getName()
								);
			// A cancelled dialog returns null and keeps the old name. The repaint is needed
			// because renaming does not go through the list model.
			if (s != null && s.length() > 0) {
			    location.setName(s);
			}
			getList().repaint();
		    }
		});
	}
	if (removeEnabled) {
	    toolbar.add(removeButton);
	    removeButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
			IlvAreaOfInterest selectedInterest = getSelectedInterest();
			if (selectedInterest != null) {
			    int confirm = JOptionPane.showConfirmDialog(IlvJAreaOfInterestPanel.this,
									IlvMapUtil.getString(IlvJAreaOfInterestPanel.class,
											     "IlvJAreaOfInterestPanel.RemoveConfirm") + "\n" +
									selectedInterest,
									IlvMapUtil.getString(IlvJAreaOfInterestPanel.class,
											     "IlvJAreaOfInterestPanel.RemoveTitle"),
									JOptionPane.YES_NO_OPTION
									);
			    if (confirm == JOptionPane.YES_OPTION) {
				// The new selection index is j = min(i + 1, n - 2) in the list before removal,
				// where n is its size. With n = 5 and i = 1, j is 2. With n = 1, j is -1, so every
				// action button is disabled and the selection is cleared.
				int i = getList().getSelectedIndex();
				int j = i+1;
				while (j >= getList().getModel().getSize()-1) {
				    j--;
				}
				if (j < 0) {
				    getRemoveButton().setEnabled(false);
				    getRenameButton().setEnabled(false);
				    getGoButton().setEnabled(false);
				    getRaiseButton().setEnabled(false);
				    getLowerButton().setEnabled(false);
				    getList().setSelectedIndex(-1);
				} else {
				    getList().setSelectedIndex(j);
				}
				((IlvAreaOfInterestVector) getList().getModel()).removeElement(selectedInterest);
				getList().repaint();
			    }
			}
		    }
		});
	}
	toolbar.add(refreshButton);
	refreshButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    IlvAreaOfInterest selectedInterest = (IlvAreaOfInterest)getList().getSelectedValue();
		    if (selectedInterest != null) {
			refreshPreview(getView(), selectedInterest, 64);
			getList().repaint();
		    }
		}
	    });
	// Empty components separate the toolbar into groups.
	JComponent blank = new JComponent() {};
	toolbar.add(blank);
	toolbar.add(raiseButton);
	raiseButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    int index = getList().getSelectedIndex();
		    IlvAreaOfInterestVector vector =
			(IlvAreaOfInterestVector) getList().getModel();
		    // Raise moves the entry one place toward the end of the list and is refused for the
		    // last entry. Reselecting the entry keeps it selected and scrolled into view after the
		    // remove/add pair.
		    if ((index != -1) && (index < vector.size()-1)) {
			Object o = vector.remove(index);
			vector.add(index + 1, o);
			getList().setSelectedValue(o, true);
		    }
		}
	    });
	toolbar.add(lowerButton);
	lowerButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    int index = getList().getSelectedIndex();
		    IlvAreaOfInterestVector vector =
			(IlvAreaOfInterestVector) getList().getModel();
		    // Lower moves the entry one place toward the start of the list and is refused at index
		    // 0.
		    if (index > 0) {
			Object o = vector.remove(index);
			vector.add(index - 1, o);
			getList().setSelectedValue(o, true);
		    }
		}
	    });
	
	blank = new JComponent() {};
	toolbar.add(blank);
	toolbar.add(goButton);

	goButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    IlvAreaOfInterest selectedInterest = (IlvAreaOfInterest)getList().getSelectedValue();
		    if (selectedInterest != null) {
			selectedInterest.zoomTo(getView());
		    }
		}
	    });
    }

    /**
     * Returns the area of interest whose name is selected in the list.
     */
    IlvAreaOfInterest getSelectedInterest() {
	// Returns null for an empty model, so callers only have to test for null.
	if (list.getModel().getSize() == 0) {
	    return null;
	} else {
	    return (IlvAreaOfInterest) list.getSelectedValue();
	}
    }

    /**
     * Use this method to send a <code>IlvAreaOfInterestVector</code> to the
     * panel of area of interests.
     * @param locations Area of interest list to be shown in the panel.
     */
    void setAreasOfInterest(IlvAreaOfInterestVector locations) {
	// A new JList is built on every call, so getList() returns a different instance afterwards.
	// The selection, mouse and key listeners are attached again to that new list.
	list = new JList(locations);
	list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	list.getSelectionModel().addListSelectionListener(this);
	list.setCellRenderer(new DefaultListCellRenderer () {
		public Component getListCellRendererComponent(JList list,
							      Object value,
							      int index,
							      boolean isSelected,
							      boolean cellHasFocus)
		{
		    Image image = null;
		    if (value != null) {
			image = ((IlvAreaOfInterest) value).getImage();
		    }
		    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		    if (image != null) {
			setIcon(new ImageIcon(image));
			// Labels are hidden only for entries that have a preview, so an entry without an image
			// still shows its name.
			if (!IlvJAreaOfInterestPanel.this.isShowLabels()) {
			    setText(null);
			}
		    }
		    return this;
		}
	    });
	// The buttons are only disabled here. They are enabled again by valueChanged once something is
	// selected.
	if (((DefaultListModel) locations).size() == 0) {
	    getRemoveButton().setEnabled(false);
	    getRenameButton().setEnabled(false);
	    getRefreshButton().setEnabled(false);
	    getGoButton().setEnabled(false);
	    getRaiseButton().setEnabled(false);
	    getLowerButton().setEnabled(false);
	}
	// Replaces the previous scroll pane so that only one list occupies CENTER.
	if (scrollPane != null) {
	    remove(scrollPane);
	}
	scrollPane = new JScrollPane(list);
	add(scrollPane, BorderLayout.CENTER);
	revalidate();
	repaint();
	list.addMouseListener(doubleClickListener);
	list.addKeyListener(new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
		    if (getList().isEnabled()) {
			if (e.getKeyCode() == KeyEvent.VK_DELETE) {
			    getRemoveButton().doClick();
			}
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			    getGoButton().doClick();
			}
			// SHIFT+UP maps to Lower and SHIFT+DOWN to Raise, matching the on-screen direction.
			// Consuming the event keeps the JList from also moving the selection.
			if (e.getKeyCode() == KeyEvent.VK_UP && (e.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) != 0) {
			    getLowerButton().doClick();
			    e.consume();
			}
			if (e.getKeyCode() == KeyEvent.VK_DOWN && (e.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) != 0) {
			    getRaiseButton().doClick();
			    e.consume();
			}
		    }
		}
	    });
    }

    /**
     * Recomputes the preview image of an area of interest, restoring the
     * transformer of the view afterwards.
     */
    public static void refreshPreview(IlvManagerView view,
				      IlvAreaOfInterest location,
				      int dimension)
    {
	// A null view leaves the area of interest unchanged.
	if (view == null) {
	    return;
	} else {
	    // zoomTo changes the view's transformer, so the snapshot must be taken after it. The saved
	    // transformer is then restored so the user's viewpoint is unchanged.
	    IlvTransformer transformer = view.getTransformer();
	    location.zoomTo(view);
	    location.setImage(makePreview(view, dimension));
	    view.setTransformer(transformer);
	}
    }
	
    /**
     * Updates the enabled state of the toolbar buttons
     * according to the selected index of the list.
     */
    public void valueChanged(ListSelectionEvent e) {
	int selectedIndex = getList().getSelectedIndex();
	getRemoveButton().setEnabled(selectedIndex >= 0);
	getRefreshButton().setEnabled(selectedIndex >= 0);
	getRenameButton().setEnabled(selectedIndex >= 0);
	getGoButton().setEnabled(selectedIndex >= 0);
	// Raise is enabled only when a selection exists and is not the last entry. Lower is enabled
	// only when the selection is not the first entry.
	getRaiseButton().setEnabled(selectedIndex != -1 && selectedIndex < getList().getModel().getSize()-1);
	getLowerButton().setEnabled(selectedIndex > 0);
    }

    /**
     * Creates an <code>Image</code> from the content of manager
     * <code>view</code>.
     * @param view View to be used as a source.
     * @param dimension Dimensions (width and height) of the image.
     */
    public static Image makePreview(IlvManagerView view, int dimension) {
	Image image = null;
	// A dimension of zero or less yields null.
	if (dimension > 0) {
	    // The scale keeps the view's aspect ratio, with the longer side equal to dimension. For an
	    // 800x400 view and dimension 64, zoom = min(0.08, 0.16) = 0.08, giving a 64x32 image.
	    double zoom = Math.min((double)dimension / view.getWidth(),
				   (double)dimension / view.getHeight());
	    image = new BufferedImage((int)(zoom * view.getWidth()),
				      (int)(zoom * view.getHeight()),
				      BufferedImage.TYPE_INT_RGB);
	    
	    Graphics2D g2d = (Graphics2D)image.getGraphics();
	    // The background is filled in unscaled coordinates, before scale() is applied, so it
	    // covers the whole image.
	    g2d.setColor(view.getBackground());
	    g2d.setClip(0, 0, view.getWidth(), view.getHeight());
	    g2d.fillRect(0, 0, view.getWidth(), view.getHeight());
	    g2d.setClip(null);
	    // The manager is drawn through the view, scaled down to fit the image.
	    g2d.scale(zoom, zoom);
	    view.getManager().draw(g2d, view);
	}
	return image;
    }

    /**
     * Creates an area of interest that renders the current display of
     * the <code>view</code>.
     * If requested, a dialog box asks for a name for this area of interest.
     * @param view View to be used as a source.
     * @param dimension Dimensions (width and height) of the image.
     * @param getName Queries for a name for the new area of interest?
     */
    public static IlvAreaOfInterest createLocationFromView(IlvManagerView view,
							   int dimension,
							   boolean getName)
    {
	if (view == null)
	    return null;

	// Generate thumbnail
	Image image = makePreview(view, dimension);
	IlvCoordinateTransformation xform =
	    IlvCoordinateTransformation.CreateTransformation(IlvCoordinateSystemProperty.GetCoordinateSystem(view.getManager()),
							     IlvGeographicCoordinateSystem.KERNEL);
	// The visible area in view coordinates is mapped back to manager coordinates and then
	// converted to latitude/longitude bounds.
	IlvRect viewRect = new IlvRect(0, 0, view.getWidth(), view.getHeight());
	view.getTransformer().inverse(viewRect);
	viewRect = IlvMapUtil.computeLatLonBounds(xform.getTransform(), viewRect);
	// NaN in any bound means the area cannot be expressed in geographic coordinates, so no area of
	// interest is created.
	if (Double.isNaN(viewRect.x) || Double.isNaN(viewRect.y)
	    || Double.isNaN(viewRect.width) || Double.isNaN(viewRect.height)) {
	    return null;
	}

	IlvTransformer transformer = view.getTransformer();
	// The view's rotation angle in radians, taken from the transformer matrix, so zoomTo can
	// restore the rotation later.
	double angle = Math.atan2(transformer.getx21(), transformer.getx11());
	String name = IlvMapUtil.getString(IlvJAreaOfInterestPanel.class,
					   "IlvJAreaOfInterestPanel.DefaultName");
	if (getName) {
	    name = (String)
		JOptionPane.showInputDialog(view,
					    IlvMapUtil.getString(IlvJAreaOfInterestPanel.class,
								 "IlvJAreaOfInterestPanel.NameInvite"),
					    IlvMapUtil.getString(IlvJAreaOfInterestPanel.class,
								 "IlvJAreaOfInterestPanel.NameTitle"),
					    JOptionPane.QUESTION_MESSAGE,
					    null,
					    null,
					    name);
	}
	// A cancelled name dialog returns null, and an empty name is refused too. Both give null even
	// though the preview was already computed.
	if (name != null && name.length() > 0) {
	    return new IlvAreaOfInterest(name, viewRect, angle, image);
	} else {
	    return null;
	}
    }

    /**
     * Sets whether areas of interest name should be displayed or not.
     */
    public void setShowLabels(boolean show) {
	showLabels = show;
    }

    /**
     * Returns true if areas of interest name should be displayed and
     * false otherwise.
     */
    public boolean isShowLabels() {
	return showLabels;
    }

    /**
     * Double-click listener to zoom on an area of interest.
     */
    private class DoubleClickListener extends MouseAdapter {
	public void mouseClicked(MouseEvent e) {
	    // Only a left-button double click zooms. Other click counts and buttons are ignored.
	    if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
		IlvAreaOfInterest selectedInterest = getSelectedInterest();
		if (selectedInterest != null) {
		    selectedInterest.zoomTo(getView());
		}
	    }
	}
    }
}
