/*
 * Shows a bottom sheet listing the current user's collections so that a thing or a set can be
 * added to one of them, or to a new one. A static factory stores the entity kind ("thing" or
 * "set") and its id in the arguments and passes the user's collections stream to
 * DataSourceRegistry. initViews reads the kind and id back and adds a header that opens
 * NewCollectionFragment. onFooterAttached adds the entity to the collection at the given position,
 * then closes the sheet.
 */
package com.norlarix.app.baseUI.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;

import com.norlarix.R;
import com.norlarix.app.baseUI.adapter.CollectionListAdapter;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.collection.NewCollectionFragment;
import com.norlarix.model.Collection2;
import com.norlarix.model.Entity;
import com.norlarix.model.SetModel;
import com.norlarix.model.Thing;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.DataSourceRegistry;

public class CollectionsBottomSheetFragment extends BottomSheetListFragment<Collection2> {

	/**
	 * Static, so all instances share the values last copied here by initViews, which both the
	 * header click and onFooterAttached read.
	 */
	private static String collectionClass;
	private static String collectionId;

	public static CollectionsBottomSheetFragment newInstance(final Thing thing) {
		return newInstance(thing, "thing");
	}

	public static CollectionsBottomSheetFragment newInstance(final SetModel set) {
		return newInstance(set, "set");
	}

	/**
	 * Both public overloads funnel here; clazz is the kind label later handed to
	 * NewCollectionFragment and addToCollection, and the collections stream is passed to
	 * DataSourceRegistry with this same Bundle before it becomes the arguments.
	 */
	private static CollectionsBottomSheetFragment newInstance(final Entity entity, final String clazz) {
		final CollectionsBottomSheetFragment fragment = new CollectionsBottomSheetFragment();
		final Bundle args = new Bundle();
		args.putString("class", clazz);
		args.putString("id", entity.getEntityId());
		DataSourceRegistry.getInstance()
			.saveSource(args, AccountSession.getCurrentUser().getCollectionsStream());

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void initViews(final View rootView, final Bundle savedInstanceState) {
		// Base setup runs first; recyclerView and adapter are used right after it.
		super.initViews(rootView, savedInstanceState);
		final Bundle args = getArguments();
		collectionClass = args.getString("class");
		collectionId = args.getString("id");

		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// Fixed size tells RecyclerView that adapter changes do not alter its own size, so it can
		// skip a full re-layout.
		recyclerView.setHasFixedSize(true);

		// Inflated with a null parent, so any layout params on the header XML root are ignored.
		final View header = LayoutInflater.from(getContext())
			.inflate(R.layout.user_new_collection_header, null);
		adapter.setHeaderView(header);
		adapter.setHeaderVisible(true);
		header.findViewById(R.id.new_collection).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final NewCollectionFragment fragment = NewCollectionFragment.newInstance(collectionClass, collectionId);
				// The sheet closes before the new-collection dialog is shown, passing the same
				// kind and id on to it.
				dismiss();
				fragment.show(getFragmentManager(), "new_collection");

			}
		});
	}

	@Override
	protected int getLayoutId() {
		return R.layout.user_collections_bottom_sheet_fragment;
	}

	@Override
	protected HeaderFooterRecyclerAdapter createAdapter() {
		return new CollectionListAdapter(dataSource, getActivity());
	}

	@Override
	public void onFooterAttached(final View footer, final int position) {
		// The collection is taken from dataSource at the reported position; the current entity is
		// added to it, and that collection's item list is reset before the sheet closes.
		final Collection2 collection = dataSource.get(position);
		collection.addToCollection(footer.getContext(), getPageName(), collectionClass, collectionId,
      false, null);
		collection.getCollectionItems().reset();
		dismiss();
	}

	@Override
	protected int getActionBarLayoutId() {
		return 0;
	}

	@Override
	protected String getEmptyText() {
		return null;
	}

}
