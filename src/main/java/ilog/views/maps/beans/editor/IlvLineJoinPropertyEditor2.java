/*
 * Maps three line join choices between localized display tags, constant names and int values for a
 * tagged int editor. The three arrays are parallel: entry i of each method describes the same
 * join, so their order and lengths must stay matched.
 */
package ilog.views.maps.beans.editor;

import ilog.views.maps.IlvMapUtil;
import ilog.views.util.IlvLocaleUtil;
import ilog.views.util.beans.editor.IlvCompatTaggedIntValueEditor;

/**
 * Property editor for line join. Allows string tags and int constants.
 */
public class IlvLineJoinPropertyEditor2 extends IlvCompatTaggedIntValueEditor
{
	public IlvLineJoinPropertyEditor2() {
		super(IlvLocaleUtil.getCurrentLocale(), true);
	}

    protected String[] createTags()
    {
        // The labels come from resource keys, so their text follows the bundle for the current
        // locale.
        return new String[]
            {
                IlvMapUtil.getString(IlvLineJoinPropertyEditor2.class,
                                     "IlvLineJoinPropertyEditor2.joinBevel"),
                IlvMapUtil.getString(IlvLineJoinPropertyEditor2.class, 
                                     "IlvLineJoinPropertyEditor2.joinMiter"),
                IlvMapUtil.getString(IlvLineJoinPropertyEditor2.class, 
                                     "IlvLineJoinPropertyEditor2.joinRound")
            };
    }        
    
    protected String[] createStringValues()
    {
        return new String[]
            {
                "ilog.views.IlvStroke.JOIN_BEVEL",
                "ilog.views.IlvStroke.JOIN_MITER",
                "ilog.views.IlvStroke.JOIN_ROUND"
            };
    }        
    
    protected int[] createIntValues() 
    {
         return new int[]
             {
                 0,
                 1,
                 2
             };
    }
}
