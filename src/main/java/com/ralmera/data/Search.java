package com.ralmera.data;

import java.io.Serializable;

/**
 * A search result sent by the scraping component. Declares no fields, so instances carry no state.
 */
public class Search implements Serializable {
}
