package com.norlarix.app.baseUI.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.norlarix.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Custom version of ArrayAdapter
 */
public class FilterableArrayAdapter<T> extends BaseAdapter implements
        Filterable {

	private final Object lock = new Object();

	/**
	 * The resource indicating what views to inflate to display the content of
	 * this array adapter in a drop down widget.
	 */
	private int dropDownResource;
	/**
	 * The resource indicating what views to inflate to display the content of
	 * this array adapter.
	 */
	private int resource;
	/**
	 * Contains the complete list of elements in array adapter
	 */
	private ArrayList<T> allItems;

	/**
	 * Contains the list of objects that represent the data of this
	 * ArrayAdapter.
	 */
	private List<T> items;

	/**
	 * Set whenever {@link #notifyDataSetChanged()} is called.
	 */
	private boolean dirty = true;

	private LayoutInflater inflater;

	/**
	 * Filter for performing text search
	 */
	private SearchFilter filter;

	/**
	 * Context of the running app
	 */
	private Context context;

	/**
	 * Creates a new FilterableArrayAdapter holding the given objects.
	 * 
	 * @param context
	 *            The current context.
	 * @param textViewResourceId
	 *            Value of Layout resource
	 * @param objects
	 *            The objects to represent in the ListView.
	 */
	public FilterableArrayAdapter(final Context context,
			final int textViewResourceId, final T[] objects) {
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// One layout id serves both the normal row and the drop-down row until changed.
		this.dropDownResource = this.resource = textViewResourceId;
		this.items = new ArrayList<>();
		// allItems is a copy of the array, so later changes to the array do not affect filtering;
		// items starts empty, so nothing shows until a filter has run.
		this.allItems = new ArrayList<>(Arrays.asList(objects));
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		this.dirty = true;
	}

	@Override
	public View getDropDownView(final int position, final View convertView,
			final ViewGroup parent) {
		return this.bindView(position, convertView, parent,
				this.dropDownResource);
	}

	@Override
	public int getCount() {
		return items == null ? 0 : this.items.size();
	}

	@Override
	public T getItem(final int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {
		return this.bindView(position, convertView, parent, this.resource);
	}

	/**
	 * Inflates or reuses a row view and sets the item's text on its TextView.
	 */
	private View bindView(final int position, final View convertView,
			final ViewGroup parent, final int resource) {
		View view;
		TextView holder;

		if (convertView == null) {
			view = this.inflater.inflate(resource, parent, false);
		} else {
			view = convertView;
		}

		// A layout whose root is itself a TextView is used directly; any other layout must hold a
		// TextView with id id1.
		if (view instanceof TextView) {
			// the whole resource is a TextView
			holder = (TextView) view;
		} else {
			try {
				// Otherwise, find the TextView field within the layout
				holder = (TextView) view.findViewById(R.id.id1);
			} catch (final ClassCastException e) {
				Log.e("PVArrayAdapter",
						"You must supply a resource ID for a TextView");
				throw new IllegalStateException(
						"PVArrayAdapter requires the resource ID to be a TextView",
						e);
			}
		}

		final T item = this.getItem(position);
		// Search filters show their label, lower-cased for categories; other items show as
		// CharSequence or toString, so a null item throws here.
		if (item instanceof com.norlarix.model.filter.SearchFilter) {
			holder.setText(textOf((com.norlarix.model.filter.SearchFilter) item));
		} else {
			if (item instanceof CharSequence) {
				holder.setText((CharSequence) item);
			} else {
				holder.setText(item.toString());
			}
		}

		return view;
	}

	/**
	 * Returns the display label of the given SearchFilter; category labels
	 * are lower-cased.
	 * 
	 * @param searchFilter
	 *            A SearchFilter
	 * @return the label of the SearchFilter
	 */
	private String textOf(
			final com.norlarix.model.filter.SearchFilter searchFilter) {
		String text = "";
		if (searchFilter != null) {
			text = searchFilter.getLabel() == null ? "" : searchFilter
					.getLabel();
			if (searchFilter.getFilterType() == com.norlarix.model.filter.SearchFilter.SearchFilterType.PVSearchFilterTypeCategory) {
				text = text.toLowerCase();
			}
		}
		return text;
	}

	@Override
	public Filter getFilter() {
		if (this.filter == null) {
			this.filter = new SearchFilter();
		}
		return this.filter;
	}

	/**
	 * Extend Filter class to filter out words from grid
	 * 
	 */
	private class SearchFilter extends Filter {

		@Override
		protected FilterResults performFiltering(
				final CharSequence constraint) {
			final FilterResults results = new FilterResults();
			final String prefixString = constraint == null ? "" : constraint
					.toString();
			final ArrayList<Object> values = new ArrayList<>();

			// An empty or null constraint yields no results at all rather than every item.
			if (prefixString.length() != 0) {
				final String prefix = prefixString.toLowerCase();
				class SortedMatch implements Comparable {
					String text;
					int start;
					int end;
					com.norlarix.model.filter.SearchFilter filter;

					public SortedMatch(final String text, final int start,
							final int end,
							final com.norlarix.model.filter.SearchFilter filter) {
						this.text = text;
						this.start = start;
						this.end = end;
						this.filter = filter;
					}

					/**
					 * Orders by match start, then by match end (shorter match first), then by the
					 * text from the match start, so equal-looking rows keep a stable order.
					 */
					public int compareWith(final SortedMatch other) {
						if (this == other) {
							return 0;
						} else if (this == null) {
							return -1;
						} else if (other == null) {
							return 1;
						} else if (this.start == other.start) {
							// if they start at the same place, the shorter
							// match comes first
							if (this.end == other.end) {
								// if the end is also the same, it is sorted by
								// the text from the match on
								// so we don't have elements jumping around in
								// the list.
								return this.text.substring(this.start)
										.compareTo(
												other.text
														.substring(other.start));
							} else {
								return this.end - other.end;
							}
						} else {
							// sort by order they first occur in the string
							return this.start - other.start;
						}
					}

					@Override
					public int compareTo(final Object o) {
						return this.compareWith((SortedMatch) o);
					}
				}

				final HashSet<String> seenText = new HashSet<>();
				final HashMap<Integer, Integer> typeCounts = new HashMap<>();

				// Matches the typed prefix at a word start, then the rest of that word; for prefix
				// "dr", "red dress" matches at 4..9.
				final Pattern pattern = Pattern.compile("\\b" + Pattern.quote(prefix)
						+ "(\\w*)\\b");
				final List<SortedMatch> sortedMatches = new LinkedList<>();
				for (final T t : FilterableArrayAdapter.this.allItems) {
					if (t instanceof com.norlarix.model.filter.SearchFilter) {
						final com.norlarix.model.filter.SearchFilter filter = (com.norlarix.model.filter.SearchFilter) t;
						String text = filter.getLabel();
						if (text != null) {
							text = text.toLowerCase();
						} else {
							text = "";
						}
						// make sure we don't get duplicates
						if (!seenText.contains(text)) {
							final com.norlarix.model.filter.SearchFilter.SearchFilterType filtertype = filter
									.getFilterType();
							final Integer allow = typeCounts.get(filtertype
									.ordinal());
							final int typeCount = allow == null ? 0 : allow;

							// at most 30 matches per filter type
							if (typeCount < 30) {
								final Matcher m = pattern.matcher(text);
								if (m.find()) {
									typeCounts.put(filtertype.ordinal(),
											typeCount + 1);
									seenText.add(text);
									sortedMatches
											.add(new SortedMatch(text, m
													.start(), m.end(), filter));
								}
							}
						}
					}
				}
				// Sorting happens after the per-type cap, so the cap decides which items survive,
				// not the sort.
				Collections.sort(sortedMatches);
				for (final SortedMatch sm : sortedMatches) {
					if (sm != null) {
						values.add(sm.filter);
					}
				}
				results.values = values;
				results.count = values.size();
			} else {
				results.values = values;
				results.count = 0;
			}
			return results;
		}

		@Override
		protected void publishResults(final CharSequence constraint,
				final FilterResults results) {
			// items is swapped for the results list; an empty result invalidates the list instead
			// of just refreshing it.
			FilterableArrayAdapter.this.items = (List<T>) results.values;
			if (results.count > 0) {
				FilterableArrayAdapter.this.notifyDataSetChanged();
			} else {
				FilterableArrayAdapter.this.notifyDataSetInvalidated();
			}
		}
	}
}
