/*
 * Presents a list of paged EntityDataSource sections as one flat run of rows for
 * HeaderFooterRecyclerAdapter, optionally with a header row before each non-empty section.
 * Positions map to a section and an offset inside it by walking the sections and subtracting each
 * header and size. That lookup also starts the next page load when a row within 15 of a section's
 * end is asked for. Loads report back through internalListener, which inserts the new rows using
 * per-section counts cached in sectionSizes, moves on to later empty sections and passes every
 * event to the listener from setSectionListener. loadPending stops the offset lookup and the row
 * recount from starting another load while one is outstanding.
 */
package com.norlarix.app.baseUI.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Iterables;
import com.norlarix.R;
import com.norlarix.app.baseUI.widgets.PVNetworkImageView;
import com.norlarix.app.baseUI.widgets.cards.TitleActionViewHolder;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.data.cache.PageListener;
import com.norlarix.model.Entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * GroupedAdapter
 *
 * このオブジェクトは、アダプターの配列的なビューに単純なヘッダを追加することをサポートします。
 */
public abstract class GroupedAdapter<E extends Entity> extends HeaderFooterRecyclerAdapter {
    /** ヘッダーのビュータイプ */
    private final int headerType = 666;

    /** コンテキスト */
    protected final Context context;

    /** イメージリスナー */
    protected final PVNetworkImageView.BitmapDrawnListener imageListener;

    /** ヘッダー表示フラグ */
    private boolean showHeaders = false;

    /** 自動ロードフラグ */
    private boolean autoLoad = false;

    /** セクションリスト */
    private final List<EntityDataSource<E, DataSourceItem>> sections = new ArrayList<EntityDataSource<E, DataSourceItem>>();

    /** 現在ロード中フラグ */
    private boolean loadPending = false;

    /** このオブジェクトが有効フラグ */
    private boolean active = false;

    /** 総アイテム数 */
    private int itemCount = 0;

    /** 総項目数 */
    private int totalItems = 0;

    /** セクションサイズリスト */
    private final List<Integer> sectionSizes;

    /** ページ数 */
    private final int pageCount;

    /** ページサイズ */
    private final int pageSize;


    /** ページ通知リスナー */
    private PageListener<E,DataSourceItem> sectionListener;

    /** セクションからの通知を受ける内部リスナー */
    private final PageListener<E, DataSourceItem> internalListener;


    /**
     * コンストラクタ
     */
    public GroupedAdapter(List<EntityDataSource<E, DataSourceItem>> configuredSections, int pageSize, int pageCount,
                          Context context, final PVNetworkImageView.BitmapDrawnListener imageListener) {

        // リストを初期化する
        sectionSizes = new ArrayList<Integer>();

        // 内部リスナーの設定
        internalListener = new PageListener<E, DataSourceItem>() {

            // Handles a loaded page. While the adapter is active, it recounts all rows and
            // announces only the rows the section gained since its cached size. Example with
            // headers on and cached sizes [3, 2]: section 1 growing to 5 adds 3 rows at 2 + 1 + (3
            // + 1) = 7, right after flat rows 0 to 6.
            @Override
            public void onPageLoaded(EntityDataSource<E, DataSourceItem> section, boolean researchMode) {

                if (active && sections.contains(section)) {
                    // アダプターが有効の場合、新しく追加した項目に対する通知
                    throwUnknownViewType();
                    // indexOf returns -1 for a section no longer in the list, and
                    // sectionSizes.get(-1) would then throw, so callbacks from sections no longer
                    // held by this adapter are skipped above.
                    int sectionIndex = sections.indexOf(section);
                    int previousSectionSize = sectionSizes.get(sectionIndex);
                    int itemsAdded = section.getTotalCount() - previousSectionSize;

                    // A section that was empty had no header row, so its first items also bring in
                    // its header, counted with the insert.
                    if (showHeaders && previousSectionSize == 0 && itemsAdded > 0) {
                        itemsAdded++;
                    }

                    // An unchanged or smaller count notifies nothing and leaves the cached size as
                    // it was.
                    if (itemsAdded > 0) {
                        // Rows are inserted at the end of the loading section, after the rows of
                        // every earlier section.
                        int insertPosition = previousSectionSize + (showHeaders && previousSectionSize > 0 ? 1 : 0);
                        // Earlier sections are measured from their cached sizes, each plus one
                        // header row when headers are on and the section is not empty.
                        for (int i = 0; i < sectionIndex; i++) {
                            int size = sectionSizes.get(i);
                            insertPosition += size + (showHeaders && size > 0 ? 1 : 0);
                        }
                        notifyItemsInserted(insertPosition, itemsAdded);
                        totalItems += itemsAdded;
                        // This cached size is what the section's next loaded page is compared
                        // against.
                        sectionSizes.set(sectionIndex, section.getTotalCount());
                    }
                }

                // ロード終了
                if (autoLoad) {
                    // 終了条件を満たしている場合は非表示とする
                    setFooterVisible(!isAllLoaded());
                }

                // Forwarding happens for every load, including loads that made no insert because
                // the adapter was inactive or no longer held the section.
                if (sectionListener != null) {
                    // リスナーへ通知
                    sectionListener.onPageLoaded(section, researchMode);
                }
            }

            // The one-argument callback changes no adapter state and is only forwarded.
            @Override
            public void onPageLoaded(EntityDataSource<E, DataSourceItem> section) {
                if (sectionListener != null) {
                    // リスナーへ通知
                    sectionListener.onPageLoaded(section);
                }
            }

            // A refresh ends the outstanding load. When the refreshed section is still held, has
            // no items, cannot load more and is not the last section, loading moves on to the next
            // section; if that one cannot load either, prefetchSection looks further for a later
            // empty section that can.
            @Override
            public void onPageRefreshed(EntityDataSource<E, DataSourceItem> section) {
                // ロード中フラグを解除
                loadPending = false;

                if (!section.canLoadMore()) {
                    // これ以上ロードできない空のセクションの場合、次のセクションを読み込む
                    int lastSectionIndex = sections.indexOf(section) + 1;
                    if (sections.indexOf(section) != -1
                        && section.getTotalCount() == 0
                        && lastSectionIndex < sections.size()) {
                        prefetchSection(lastSectionIndex);
                    }

                }

                if (sectionListener != null) {
                    // リスナーへ通知
                    sectionListener.onPageRefreshed(section);
                }
            }
        };

        // internalListener is assigned above this loop because adding a section can start a load
        // through throwUnknownViewType, which hands internalListener to loadNextPage. Null entries
        // are skipped in both lists, so sectionSizes stays index-aligned with sections.
        // showHeaders and autoLoad still hold their initial false here, so no header rows are
        // counted and the footer is not touched.
        if (configuredSections != null) {
            for (EntityDataSource<E, DataSourceItem> section : configuredSections) {
                if (section != null) {
                    sections.add(section);
                    throwUnknownViewType();
                    sectionSizes.add(section.getTotalCount());
                    totalItems += section.getTotalCount();

                    if (showHeaders && section.getTotalCount() > 0) {
                        totalItems++;
                    }
                }
            }
        }

        this.context = context;
        this.pageSize = pageSize;
        this.pageCount = pageCount;
        this.imageListener = imageListener;
    }

    /**
     * コンストラクタ
     */
    public GroupedAdapter(List<EntityDataSource<E, DataSourceItem>> configuredSections, int pageSize, Context context) {
        // pageCount 0 makes getCapacity return 0, which leaves the row count uncapped.
        this(configuredSections, pageSize, 0, context);
    }

    /**
     * コンストラクタ
     */
    public GroupedAdapter(EntityDataSource<E,DataSourceItem> section, int pageSize, Context context) {
        // A null section here is skipped like any null entry, leaving no sections.
        this(Collections.singletonList(section), pageSize, 0, context);
    }

    /**
     * コンストラクタ
     */
    public GroupedAdapter(List<EntityDataSource<E, DataSourceItem>> configuredSections, int pageSize, int pageCount, Context context) {
        // Without an image listener, imageListener stays null for subclasses.
        this(configuredSections, pageSize, pageCount, context, null);
    }

    /**
     * 自動ロード設定
     *
     * この属性が有効の場合、ロード終了時に全ロード完了状態に応じてフッターの表示を切り替えます。
     * @param autoLoad 自動ロード有効フラグ
     */
    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    /**
     * 指定された位置の項目を取得します。セクションの検索とオフセットの計算を行います。
     *
     * @param index インデックス
     * @return 項目
     */
    public E getItem(int index) {

        E ret;

        EntityDataSource<E, DataSourceItem> section = getSection(index);
        // Header rows and positions past the last row both give offset -1, so getItem returns null
        // for them; the lookup can also start a prefetch.
        int offsetIndex = getItemOffset(index);

        // 位置、指定のセクションの取得
        if (offsetIndex == -1 || section == null) {
            ret = null;
        } else {
            ret = section.get(offsetIndex);
        }

        // 返却
        return ret;
    }

    /**
     * 指定された位置のセクションを取得します。見つからない場合はnullを返します。
     * @param index インデックス
     * @return セクション
     */
    public EntityDataSource<E, DataSourceItem> getSection(int index) {
        int sectionIndex = getSectionIndex(index);

        // セクションの取得。見つからない場合はnullを返す
        return sectionIndex == -1 ? null : sections.get(sectionIndex);
    }

    /**
     * 指定のインデックス用のセクション内のオフセットを取得します。指定されたインデックスが
     * ヘッダを指す場合、sectionは-1よりも大きいがoffsetIndexは-1とする
     *
     * @param index インデックス
     * @return オフセット
     */
    public int getItemOffset(int index) {

        // Walks the sections, taking each one's header and size off index until it lands inside
        // one. Example with headers on and sizes [3, 0, 2]: index 4 leaves 0 after section 0 (4 -
        // 1 - 3), stays 0 past empty section 1, and in section 2 becomes 0 - 1 = -1, its header,
        // so -1 is returned; index 5 gives offset 0. An index past all rows also returns -1.
        int offsetIndex = -1;


        // ループさせる
        for(int sectionIndex=0;sectionIndex<sections.size();sectionIndex++) {
            EntityDataSource<E, DataSourceItem> section = sections.get(sectionIndex);
            int sectionSize = section.getTotalCount();

            // ヘッダサイズ調整
            int offset = index - (showHeaders && sectionSize > 0 ? 1 : 0);

            // オフセット値
            if (offset < sectionSize) {
                // A header row gives offset -1, which is below any size, so it counts as inside
                // its own section.
                offsetIndex = offset;

                // プリフェッチ処理（セクション末尾の15件以内に達した場合）
                if (!loadPending && offset >= sectionSize - 15) {
                    // プリフェッチ開始
                    loadPending = true;
                    // With 40 items, offsets 25 to 39 start a load. A header row starts one
                    // whenever its section has 14 items or fewer. loadPending then blocks further
                    // starts until the load is refreshed or prefetchSection finds nothing to load.
                    prefetchSection(sectionIndex);
                }

                break;
            }

            // offset - sectionSize is the index minus the whole section including its header, the
            // value the next section is measured against.
            index = offset - sectionSize;
        }

        // 返却
        return offsetIndex;
    }

    /**
     * 指定したインデックス値からセクションインデックス値を取得します。
     *
     * @param index インデックス
     * @return セクションインデックス
     */
    public int getSectionIndex(int index) {

        // Same walk as getItemOffset, but it returns the section position and starts no load; a
        // header maps to its own section, and an index past all rows returns -1.
        int i = 0;
        int sectionIndex = -1;

        // ループさせる
        for(EntityDataSource<E, DataSourceItem> current : sections) {

            // ヘッダ処理
            int sectionSize = current.getTotalCount();
            index -= showHeaders && sectionSize > 0 ? 1 : 0;

            // オフセット値
            if (index < sectionSize) {
                // このセクションにこのインデックスが存在する場合は、インデックスを返す
                sectionIndex = i;
                break;
            }

            // 一致するセクション編集
            index -= sectionSize;
            i++;
        }

        // 返却
        return sectionIndex;
    }

    /**
     * 指定のセクションのロードを進めます。これ以上ロードできない場合は、
     * 後続の空でロード可能なセクションのロードを開始します。
     *
     * @param index インデックス値
     */
    private void prefetchSection(int index) {
        // A section that cannot load more hands over to the first later section that is empty and
        // can still load; later sections that already have items are passed over.
        EntityDataSource<E, DataSourceItem> section = sections.get(index);
        if (!section.canLoadMore()) {

            // 列挙処理
            for (EntityDataSource<E, DataSourceItem> nextSection : Iterables.skip(sections, index + 1)) {

                // ページリスナーの登録
                if (nextSection.getTotalCount() == 0 && nextSection.canLoadMore()) {
                    nextSection.loadNextPage(internalListener);
                    return;
                }
            }
            // No later section qualified, so the flag is cleared and later lookups may start loads
            // again.
            loadPending = false;
       } else {
            // A section that can still load loads its next page.
            section.loadNextPage(internalListener);
       }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final int getContentItemViewType(int i) {
        // With headers on, a row that has a section but offset -1 is that section's header and
        // gets headerType; otherwise the subclass decides, and sectionIndex is -1 for a position
        // past all sections.
        int sectionIndex = getSectionIndex(i);
        if (showHeaders) {
            int sectionOffset = getItemOffset(i);
            if (sectionIndex != -1 && sectionOffset == -1) {
                return headerType;
            }
        }

        return getSectionViewType(i, sectionIndex);
    }

    /**
     * セクション内の項目のビュータイプを返します。
     */
    protected abstract int getSectionViewType(int i, int sectionIndex);

    /**
     * {@inheritDoc}
     */
    @Override
    public int getContentItemCount() {
        // 有効でない場合は件数を再計算する
        if (!active) {
            // While inactive, onPageLoaded does not update the count, so it is rebuilt from the
            // sections on each call; while active, the count kept by onPageLoaded is returned.
            throwUnknownViewType();
        }

        // A positive capacity caps the count: pageSize 20 and pageCount 3 give 60, so 75 rows
        // report as 60.
        return getCapacity() > 0 ? Math.min(getCapacity(), itemCount) : itemCount;
    }

    /**
     * アイテムのリセット処理
     */
    public void reset() {
        // オブジェクト数分繰り返す
        for (EntityDataSource<E, DataSourceItem> section : sections) {
            // セクションリセット
            section.reset();
        }

        // 件数初期化処理
        totalItems = 0;
        // Cached sizes go to 0 so each section's next page is announced as all new rows; the
        // recount below can start a load of an empty last section before the full redraw.
        for (int i = 0; i < sectionSizes.size(); i++) {
            sectionSizes.set(i, 0);
        }

        throwUnknownViewType();

        // データ更新
        notifyDataSetChanged();
    }

    /**
     * 総件数を再計算し、最後のセクションが空でロード可能な場合はロードを開始します。
     */
    private void throwUnknownViewType() {
        // アイテム数初期化
        int itemCount = 0;

        // セクションの処理をループ処理する
        for (EntityDataSource<E, DataSourceItem> section : sections) {
            // アイテムによる加算処理
            itemCount += section.getTotalCount();
            // ヘッダが有効 かつ アイテム数が1件以上ある場合
            itemCount += showHeaders && section.getTotalCount() > 0 ? 1 : 0;
        }
        // 最後のセクションを取得する
        final EntityDataSource<E, DataSourceItem> latestSection = Iterables.getLast((Iterable<EntityDataSource<E, DataSourceItem>>)sections, null);
        // ロード処理、ローダーが有効ではない かつ セクション最後のアイテム数が0かつ ロード可能
        if (!loadPending && latestSection != null && latestSection.getTotalCount() == 0 && latestSection.canLoadMore()) {
            // Reached when no load is pending and the last section is empty yet loadable. With
            // autoLoad, the footer is shown while any section can still load, and then the last
            // section's next page is requested. Only the last section is checked, and the new
            // count is stored whether or not a load starts.
            if (autoLoad) {
                // ローダ追加
                setFooterVisible(!isAllLoaded());
            }
            // ロード処理を有効にする
            loadPending = true;
            // ページリスナーの登録
            latestSection.loadNextPage(internalListener);
        }

        // 項目数を変更する
        this.itemCount = itemCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final ItemViewHolder createSectionHolder(ViewGroup viewGroup, int i) {
        // A subclass view type of 666 would also be given a header holder.
        return i == headerType ? createHeaderViewHolder(viewGroup) : createItemViewHolder(viewGroup, i);
    }

    /**
     * ヘッダー用のホルダーを生成します。
     */
    protected ItemViewHolder createHeaderViewHolder(ViewGroup viewGroup) {
        // bindHeader casts to TitleActionViewHolder, so a subclass that overrides this method with
        // another holder type must override bindHeader too.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.stream_detail_grouping_header, viewGroup, false);
        return new TitleActionViewHolder(view);
    }

    /**
     * 項目用のホルダーを生成します。
     */
    protected abstract ItemViewHolder createItemViewHolder(ViewGroup viewGroup, int i);

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void bindItemHolder(ItemViewHolder itemViewHolder, int i) {
        // セクションの取得
        int sectionIndex = getSectionIndex(i);

        // オフセット値
        int sectionOffset = getItemOffset(i);
        // Offset -1 within a found section occurs only for a header row, since positions past the
        // end give sectionIndex -1.
        boolean firstIndexWithHeader = sectionIndex != -1 && sectionOffset == -1;
        if (firstIndexWithHeader) {
            bindHeader(itemViewHolder, i, sectionIndex);
        } else {
            bindItem(itemViewHolder, i, sectionIndex);
        }
    }

    /**
     * ヘッダーにセクション番号を表示します。
     */
    protected void bindHeader(ItemViewHolder itemViewHolder, int i, int sectionIndex) {
        ((TitleActionViewHolder) itemViewHolder).bindTitle(String.format(Locale.getDefault(), "%d", sectionIndex));
    }

    /**
     * 項目のデータをホルダーに設定します。
     */
    protected abstract void bindItem(ItemViewHolder itemViewHolder, int i, int sectionIndex);

    /**
     * 全ロードが完了しているか確認する
     */
    public boolean isAllLoaded() {

        // 検索処理
        boolean isLoaded = true;
        // True only when no section can load more, which includes having no sections.
        for(EntityDataSource<E, DataSourceItem> currentSection : sections) {
            if (currentSection.canLoadMore()) {
                isLoaded = false;
                break;
            }
        }

        return isLoaded;
    }

    /**
     * ビューの最大容量を決定します。0の場合は上限なしとなります。
     *
     * @return 最大容量数
     */
    public int getCapacity() {
        return pageSize * pageCount;
    }

    /**
     * アクティブ状態設定
     * @param active アクティブ状態
     */
    public void setActive(boolean active) {
        // While inactive, loaded pages are not announced as inserts, and the row count is
        // recomputed on each read.
        this.active = active;
    }

    /**
     * ヘッダ表示設定
     * @param showHeaders ヘッダ表示状態
     */
    public void setShowHeaders(boolean showHeaders) {
        // Position lookups read this flag directly, while the stored row count picks it up only at
        // its next recount.
        this.showHeaders = showHeaders;
    }

    /**
     * 最後のセクションを取得する
     * @return 最後のセクション
     */
    public EntityDataSource<E, DataSourceItem> getLastSection() {
        // Returns null when there are no sections.
        return Iterables.getLast((Iterable<EntityDataSource<E, DataSourceItem>>)sections, null);
    }

    /**
     * 指定のセクションのデータをセットし入れ直す
     * @param section セクション
     */
    public void setSection(EntityDataSource<E,DataSourceItem> section) {
        // A null argument leaves the adapter with no sections.
        replaceSections(Collections.singletonList(section));
    }

    /**
     * セクションを取得する
     * @return セクションリスト
     */
    public List<EntityDataSource<E, DataSourceItem>> getSections() {
        // Returns the adapter's own list; adding or removing through it leaves sectionSizes out of
        // step with the sections.
        return sections;
    }

    /**
     * 指定の番号からセクションを取得する
     * @param index セクション番号
     * @return セクション
     */
    public EntityDataSource<E, DataSourceItem> getSectionAt(int index) {
        // An index at or past the section count gives null.
        return getSections().size() > index ? getSections().get(index) : null;
    }

    /**
     * 指定のセクションでリストを置き換える
     * @param configuredSections セクションリスト
     */
    public void replaceSections(List<EntityDataSource<E, DataSourceItem>> configuredSections) {
        // リストクリア
        sections.clear();
        // Sections, cached sizes and counts are rebuilt together so each cached size keeps its
        // section's index; null entries are skipped. Each recount can start a load of the last
        // section added so far, and notifyDataSetChanged then redraws every row.
        sectionSizes.clear();
        totalItems = 0;

        // セクションのアッペンド
        for (EntityDataSource<E, DataSourceItem> section : configuredSections) {
            if (section != null) {
                sections.add(section);
                throwUnknownViewType();
                sectionSizes.add(section.getTotalCount());
                totalItems += section.getTotalCount();

                if (showHeaders && section.getTotalCount() > 0) {
                    totalItems++;
                }
            }
        }

        // データ更新
        notifyDataSetChanged();
    }

    /**
     * ページリスナーの設定
     * @param pageListener ページリスナー
     */
    public void setSectionListener(PageListener<E,DataSourceItem> pageListener) {
        this.sectionListener = pageListener;
    }
}
