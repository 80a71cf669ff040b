/*
 * Keeps one process-wide map from each CURRENT_VIEW to the creator of its module. Registering a
 * view a second time replaces its earlier creator.
 */
package garant.ru.modules;

import garant.ru.GarantActivity;
import garant.ru.interfaces.ModuleViewCreator;

import java.util.EnumMap;
import java.util.Map;

/**
 * Holds the creator of each view's module. A view without a creator gives null.
 */
public class CreationDispatcher {

	private static CreationDispatcher instance = null;

	/**
	 * EnumMap keyed by the view enum gives one slot per view.
	 */
	private final Map<GarantActivity.CURRENT_VIEW, ModuleViewCreator> creators = new EnumMap<GarantActivity.CURRENT_VIEW, ModuleViewCreator>(
			GarantActivity.CURRENT_VIEW.class);

	public static CreationDispatcher getInstance() {
		if (instance == null) {
			instance = new CreationDispatcher();
		}
		return instance;
	}

	public void registerModuleViewCreator(GarantActivity.CURRENT_VIEW view, ModuleViewCreator creator) {
		creators.put(view, creator);
	}

	public ModuleViewCreator getModuleViewCreator(GarantActivity.CURRENT_VIEW view) {
		return creators.get(view);
	}
}
