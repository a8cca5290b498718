/*
 * Lists the email settings as switch rows, one for each entry of the label map from
 * AccountSettingsFragment.getEmailSettingLabels, in the map's insertion order. Each row is reused
 * through a holder kept as the view tag. Its switch carries the entry's key as its tag, and its
 * checked state is read with getFormBoolean from the RemoteFieldSet set last. Every switch reports
 * to this adapter, which forwards the change to one weakly held listener; setSettings triggers no
 * redraw itself.
 */
package com.norlarix.app.baseUI.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Switch;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.profile.AccountSettingsFragment;
import com.norlarix.utils.RemoteFieldSet;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * PreferenceSettingsAdapter
 *
 * このオブジェクトは、環境設定の画面のアダプタです。
 *
 */
public class PreferenceSettingsAdapter extends BaseAdapter implements OnCheckedChangeListener {
    /** 設定情報 */
    private RemoteFieldSet settings;

    /** リスナー */
    private WeakReference<OnCheckedChangeListener> listenerRef;

    /** インフレーター */
    private final LayoutInflater inflater;


    /**
     * コンストラクタ
     */
    public PreferenceSettingsAdapter(Context context) {
        // Each new row is inflated with this inflater; the context is used only to obtain it.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        settings = null;
        listenerRef = null;
    }

    /**
     * 設定情報の設定
     * @param settings 設定情報
     */
    public void setSettings(RemoteFieldSet settings) {
        this.settings = settings;
    }

    /**
     * 選択時のリスナーを設定する
     * @param listener リスナー
     */
    public void setCheckedListener(OnCheckedChangeListener listener) {
        // The adapter keeps only a weak reference, so it does not prolong the listener's life;
        // after collection, changes go nowhere. A later call replaces the earlier listener.
        listenerRef = new WeakReference<OnCheckedChangeListener>(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        // Rows equal the label map's size, fetched again on every call.
        return AccountSettingsFragment.getEmailSettingLabels().size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getItem(int position) {
        // Rows have no item object; getItemId returns the position itself.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 表示ラベルの取得
        LinkedHashMap<String, String> labels = AccountSettingsFragment.getEmailSettingLabels();

        // 返却するビュー
        View ret = null;

        // ラベルチェック
        if (labels != null && position < labels.size()) {
            // ホルダーの宣言
            SettingItemHolder holder;

            // Only a view tagged with this holder type is reused; any other view is discarded and
            // a new row is inflated.
            if (convertView != null && convertView.getTag() instanceof SettingItemHolder) {
                // 表示済みのViewの取得
                holder = (SettingItemHolder) convertView.getTag();

            } else {
                // ビューの生成
                convertView = inflater.inflate(R.layout.account_settings_item, parent, false);

                // ホルダーの設定
                holder = new SettingItemHolder();
                holder.title = (TextView) convertView.findViewById(R.id.account_settings_switch_title);
                holder.toggle = (Switch) convertView.findViewById(R.id.account_settings_switch);
                // Set once when the row is created, so a recycled switch keeps reporting to this
                // adapter.
                holder.toggle.setOnCheckedChangeListener(this);

                // タグ設定
                convertView.setTag(holder);
            }

            // 位置からキーを取得する
            Set<String> keys = labels.keySet();
            // Position n picks the n-th key in insertion order: keys a, b, c with position 2 pick
            // c. The key set is copied to an array on every bind. The chosen key is then stored as
            // the switch tag, so a listener receiving the switch can tell which setting it
            // controls.
            String key = keys.toArray(new String[keys.size()])[position];
            String label = labels.get(key);

            // 表示するテキストを設定
            holder.title.setText(label);

            // キーを設定
            holder.toggle.setTag(key);

            // 表示するデータを取得
            boolean toggle = AccountSettingsFragment.getFormBoolean(settings, key);

            // トグルの選択状態を変更する
            if (holder.toggle.isChecked() != toggle) {
                // 選択状態を変更する
                holder.toggle.setChecked(toggle);
            }

            // ビューを設定する
            ret = convertView;
        }

        // Stays null when the label map is null or the position is not below its size.
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // リスナーがNULLでない場合は呼び出す
        if (listenerRef != null) {
            // A collected listener leaves get() returning null, which the next check covers.
            OnCheckedChangeListener listener = listenerRef.get();

            if (listener != null) {
                // 通知
                listener.onCheckedChanged(buttonView, isChecked);
            }
        }
    }

    /**
     * SettingItemHolder
     *
     * このオブジェクトは、各環境設定の項目を保持します。
     *
     */
    private static class SettingItemHolder {
        TextView title;
        Switch toggle;
    }
}
