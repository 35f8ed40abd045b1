/*
 * Maps marker kinds between localized tags, class-qualified constant names and int values for a
 * tagged int editor. The three create methods return parallel arrays, where entry i of each names
 * the same marker. Twelve entries are always present, and each method appends a thirteenth S52
 * entry when isS52Available can load the S52 marker class. Each method checks availability on its
 * own, so the arrays have equal length only while that check gives the same answer for all three
 * calls.
 */
package ilog.views.maps.beans.editor;

import ilog.views.maps.IlvMapUtil;
import ilog.views.util.IlvLocaleUtil;
import ilog.views.util.beans.editor.IlvCompatTaggedIntValueEditor;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The property editor for IlvMarker properties.
 * 
 */
public class IlvMarkerEditor extends IlvCompatTaggedIntValueEditor
{
	public IlvMarkerEditor() {
		super(IlvLocaleUtil.getCurrentLocale(), true);
	}

    protected String[] createTags()
    {
        // This order must match createStringValues and createIntValues index by index.
        String[] res = new String[]
            {
                IlvMapUtil.getString(IlvMarkerEditor.class,
                                     "IlvMarkerEditor.square"),
                IlvMapUtil.getString(IlvMarkerEditor.class,
                                     "IlvMarkerEditor.diamond"),
                IlvMapUtil.getString(IlvMarkerEditor.class, 
                                     "IlvMarkerEditor.circle"),
                IlvMapUtil.getString(IlvMarkerEditor.class, 
                                     "IlvMarkerEditor.cross"),
                IlvMapUtil.getString(IlvMarkerEditor.class, 
                                     "IlvMarkerEditor.plus"),
                IlvMapUtil.getString(IlvMarkerEditor.class, 
                                     "IlvMarkerEditor.filledSquare"),
                IlvMapUtil.getString(IlvMarkerEditor.class,
                                     "IlvMarkerEditor.filledCircle"),
                IlvMapUtil.getString(IlvMarkerEditor.class, 
                                     "IlvMarkerEditor.filledDiamond"),
                IlvMapUtil.getString(IlvMarkerEditor.class, 
                                     "IlvMarkerEditor.triangle"),
                IlvMapUtil.getString(IlvMarkerEditor.class, 
                                     "IlvMarkerEditor.filledTriangle"),
                IlvMapUtil.getString(IlvMarkerEditor.class, 
                                     "IlvMarkerEditor.character"),
                IlvMapUtil.getString(IlvMarkerEditor.class, 
                                     "IlvMarkerEditor.image")
            };
        // The S52 marker is offered only when its class is available.
        if (isS52Available())
        {
        	// The fixed array is copied into an ArrayList because the list from Arrays.asList has
        	// a fixed size and cannot grow.
        	java.util.List definitions = new ArrayList(Arrays.asList(res));
        	definitions.add(IlvMapUtil.getString(IlvMarkerEditor.class, 
                  				"IlvMarkerEditor.S52"));
        	// The list holds thirteen entries and res has only twelve slots, so toArray returns a
        	// new array with the S52 tag last.
        	res = (String[])definitions.toArray(res);
        }
        return res;
    }
    
    private boolean isS52Available()
    {
        try
        {
            // Only ClassNotFoundException is caught; it simply drops the S52 choice from all three
            // arrays.
            Class.forName("ilog.views.maps.defense.format.s57.internal.S52Marker");
            return true;
        }
        catch (ClassNotFoundException e)
        {
            // The S52 marker is not available.
            return false;
        }
    }
        
    protected String[] createStringValues()
    {
    	
        String[] res = new String[]
                {
                    "ilog.views.graphic.IlvMarker.IlvMarkerSquare",
                    "ilog.views.graphic.IlvMarker.IlvMarkerDiamond",
                    "ilog.views.graphic.IlvMarker.IlvMarkerCircle",
                    "ilog.views.graphic.IlvMarker.IlvMarkerCross",
                    "ilog.views.graphic.IlvMarker.IlvMarkerPlus",
                    "ilog.views.graphic.IlvMarker.IlvMarkerFilledSquare",
                    "ilog.views.graphic.IlvMarker.IlvMarkerFilledCircle",
                    "ilog.views.graphic.IlvMarker.IlvMarkerFilledDiamond",
                    "ilog.views.graphic.IlvMarker.IlvMarkerTriangle",
                    "ilog.views.graphic.IlvMarker.IlvMarkerFilledTriangle",
                    "ilog.views.maps.graphic.IlvMapMarker.IlvMarkerCharacter",
                    "ilog.views.maps.graphic.IlvMapMarker.IlvMarkerImage"
                };
           if (isS52Available())
           {
        	   java.util.List definitions = new ArrayList(Arrays.asList(res));
        	   // This string value is fetched through IlvMapUtil.getString with a class-qualified
        	   // key, unlike the literal names above.
        	   definitions.add(IlvMapUtil.getString(IlvMarkerEditor.class, 
        			   "ilog.views.maps.defense.format.s57.internal.S52Marker.IlvMarkerS52"));
        	   res = (String[])definitions.toArray(res);
           }
        return res;
    }
        
    protected int[] createIntValues() 
    {
         // Values are distinct powers of two: 1 through 1024, then 4096, plus 8192 as the S52
         // value. That gives 13 entries with S52 against 12 without, matching the other two
         // arrays.
         if (isS52Available())
        	 return new int[]
            {
                1,
                2,
                4,
                8,
                16,
                32,
                64,
                128,
                256,
                512,
                1024,
                4096,
                8192
            };
         else
             return new int[]
            {
                1,
                2,
                4,
                8,
                16,
                32,
                64,
                128,
                256,
                512,
                1024,
                4096
            };
    }
   
}
