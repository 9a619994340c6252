package com.ralmera.manual_search;

import java.io.Serializable;

/**
 * The interface Ralmera search process listener.
 */
public interface RalmeRaSearchProcessListener extends Serializable {
	/**
	 * Called when the search request is sent.
	 */
	void onSearchSent();

	/**
	 * On search success.
	 */
	void onSearchSuccess();

	/**
	 * On search failed.
	 *
	 * @param error the error
	 */
	void onSearchFailed(String error);

}
