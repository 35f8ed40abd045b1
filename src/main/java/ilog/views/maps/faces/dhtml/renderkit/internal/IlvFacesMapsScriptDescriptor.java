/*
 * Describes the script bundle for maps, chained to the diagrammer script descriptor passed to the
 * superclass. The shared instance is built when the class loads, and the constructor registers it
 * with the bundle repository. When asked, it queues the locale-specific message script and then
 * maps.js.
 */
package ilog.views.maps.faces.dhtml.renderkit.internal;

import ilog.views.faces.dhtml.renderkit.IlvScriptDescriptor;
import ilog.views.faces.dhtml.renderkit.IlvScriptManager;
import ilog.views.faces.dhtml.renderkit.internal.IlvScriptBundle;
import ilog.views.faces.dhtml.renderkit.internal.IlvScriptBundleRepository;
import ilog.views.util.IlvLocaleUtil;

import java.io.Writer;

public class IlvFacesMapsScriptDescriptor extends IlvScriptDescriptor
		implements IlvScriptBundle {
	
	public static final IlvScriptDescriptor instance = 
		new IlvFacesMapsScriptDescriptor();

	public IlvFacesMapsScriptDescriptor() {
		super("MAPS_BUNDLE",
				ilog.views.diagrammer.faces.dhtml.renderkit.internal.IlvFacesDiagrammerScriptDescriptor.instance);
		// Registration happens on every construction, so each new instance adds another
		// registration.
		IlvScriptBundleRepository.registerBundle(this);
	}

	public void addScriptsToLoad(IlvScriptManager scriptManager, Writer out) {
		scriptManager.addLocaleScript(IlvLocaleUtil
				.getCurrentLocale(), "$res$/maps-messages.js");
		scriptManager.addScript("$res$/maps.js");
	}

	public String getJSIdentifier() {
		return "MapsBundleDefined";
	}

	public String getBundleId() {
		return "$res$/maps.js";
	}
}
