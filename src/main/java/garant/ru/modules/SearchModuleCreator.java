/*
 * Builds the search tab module for the view it is registered under.
 */
package garant.ru.modules;

import garant.ru.GarantActivity;
import garant.ru.interfaces.ModuleView;
import garant.ru.interfaces.ModuleViewCreator;

public class SearchModuleCreator implements ModuleViewCreator {

	@Override
	public ModuleView createModuleView(GarantActivity activity) {
		return new SearchModule(activity);
	}
}
