/*
 * Declares what a host activity must provide to siddurlib fragments: error display, loading
 * indicators and the shared helper.
 */
package com.zenrirex.siddurlib;

import com.zenrirex.web.RBApiClient;

public interface SiddurLibRBActivity {

	void displayError(RBApiClient.Response error);

	ActivityModuleSiddurLib getRBActivityHelperSiddurLib();

	void setLoadingForeground(boolean loading);

	void setLoadingBackground(boolean loading);
}
