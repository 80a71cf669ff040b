/*
 * Overrides showFreeAccesAlert with an empty body, so calling it here does nothing.
 */
package gartaro.ru;

import garant.ru.GarantActivity;

public class GartaRoActivity extends GarantActivity {

	@Override
	protected void showFreeAccesAlert(int value) { }
	
}
