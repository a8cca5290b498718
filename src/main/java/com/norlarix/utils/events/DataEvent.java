package com.norlarix.utils.events;

/**
 * Data event delivered to BaseFragment and HeaderFooterRecyclerAdapter item holders.
 */
public class DataEvent {
}
