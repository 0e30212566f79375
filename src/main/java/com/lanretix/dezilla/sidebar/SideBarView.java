/*
 * Shows the side menu as an ExpandableListView that stays fully expanded and reports taps as
 * integer codes. initialize must run first. It builds the groups, starting with a login-button
 * group followed by titled groups whose rows are registered by constructing ChildElement objects.
 * It then attaches SideBarAdapter, expands every group and installs the click handlers. The
 * adapter draws rows straight from these element objects, so updateLoginStatus changes their
 * fields and calls notifyDataSetChanged to redraw.
 */
package com.lanretix.dezilla.sidebar;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanretix.dezilla.common.LogUtil;
import com.lanretix.povodata.R;

import java.util.ArrayList;
import java.util.List;

/**
 * サイドメニューViewクラス.
 * メニュー構築のイニシャライズ.
 */
public class SideBarView extends FrameLayout {
    // リスト項目のベースクラス
    private static abstract class Element {
        /**
         * A value of 0 marks a group with no header, which getGroupView collapses to zero height.
         */
        public final int titleResId;

        public Element(int titleResId) {
            this.titleResId = titleResId;
        }
    }

    // ログインボタンの項目
    private static class LoginButtonElement extends ParentElement {
        /**
         * This button inside view is looked up on every draw, and clickListener, visibility and
         * enabled are applied to it.
         */
        public final int buttonId;
        /**
         * Inflated once in initialize and returned as-is for this group, so the row is never
         * recycled or rebuilt.
         */
        public final View view;
        public final View.OnClickListener clickListener;
        /**
         * Starts as GONE, so the button stays hidden until updateLoginStatus shows it for a
         * logged-out user.
         */
        public int visibility;
        public boolean enabled;

        public LoginButtonElement(int headerId, View view, int buttonId, View.OnClickListener clickListener) {
            // The group type becomes -1 and headerId becomes the title resource; no children are
            // ever added to this group.
            super(-1, headerId);
            this.view = view;
            this.buttonId = buttonId;
            this.clickListener = clickListener;
            this.visibility = View.GONE;
            this.enabled = true;
        }
    }

    // 親項目の定義
    private static class ParentElement extends Element {
        public final int type;
        /**
         * Filled by the ChildElement constructor; its size decides whether getGroupView shows the
         * header.
         */
        public final List<ChildElement> children;

        public ParentElement(int type, int titleResId) {
            super(titleResId);
            this.type = type;
            this.children = new ArrayList<>();
        }
    }

    // 子項目の定義
    private static class ChildElement extends Element {
        /**
         * Reported through OnClickListener when the row is tapped. A value of -1 makes the row
         * grey and not selectable, and codes 4 and 5 are toggled by updateLoginStatus.
         */
        public final int code;
        public final int iconRes;
        /**
         * A View visibility constant applied to the row's icon and title.
         */
        public int visibility;
        /**
         * When non-empty it replaces titleResId as the row text.
         */
        public String customTitle;
        public boolean enabled;

        public ChildElement(int code, int iconRes, int titleResId, ParentElement parent) {
            super(titleResId);
            this.code = code;
            this.iconRes = iconRes;
            // Because each child adds itself to its parent here, the order of construction sets
            // the row order, and the parent must exist first.
            parent.children.add(this);
            this.visibility = View.VISIBLE;
            this.enabled = true;
        }
    }

    // 親項目のViewHolderクラス.
    static class GroupViewHolder {
        // リスト項目
        @androidx.annotation.Nullable
        @BindView(android.R.id.text1)
        TextView mTitleView;

        // Constructor
        public GroupViewHolder(View view) {
            // Fills mTitleView from the inflated group row through
            // SideBarView$GroupViewHolder_ViewBinding.
            ButterKnife.bind(this, view);
        }
    }

    // 子項目のViewHolderクラス
    static class ChildViewHolder {
        // ボタンアイコン
        @androidx.annotation.Nullable
        @BindView(R.id.image_icon)
        ImageView mIconView;
        // ボタン名
        @androidx.annotation.Nullable
        @BindView(R.id.text_title)
        TextView mTitleView;
        // 補足メッセージ
        @androidx.annotation.Nullable
        @BindView(R.id.text_additional)
        TextView mAdditionalView;

        // Constructor
        public ChildViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    // リスト項目選択イベント
    public interface OnClickListener {
        /**
         * Receives a ChildElement code, or 100 for the login button.
         */
        void onElementClick(int code);
    }

    // サイドメニューListAdapterクラス.
    // ExpandableListAdapter を継承することでグループ化したリストの表示が可能.
    private class SideBarAdapter extends BaseExpandableListAdapter {
        /**
         * Pixel height given to group headers that have a title and at least one child.
         */
        private final int parentHeight;

        private LayoutInflater inflater;
        private List<ParentElement> items;

        /**
         * Uses the outer view's context. The list is held by reference, so later changes to
         * SideBarView.items appear after notifyDataSetChanged.
         */
        public SideBarAdapter(List<ParentElement> items) {
            super();

            this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = items;

            Resources resources = getContext().getResources();
            parentHeight = resources.getDimensionPixelSize(R.dimen.sidebar_item_parent_height);
        }

        // 指定されたグループの子ノードに関連したデータを取得
        @Override
        public ChildElement getChild(int groupPosition, int childPosition) {
            ParentElement parent = items.get(groupPosition);
            return parent.children.get(childPosition);
        }

        // 指定されたグループに関連したデータを取得
        @Override
        public ParentElement getGroup(int groupPosition) {
            return items.get(groupPosition);
        }

        // 指定されたグループの子ノードに関連した ID を取得
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        // 子ノードの種類
        @Override
        public int getChildType(int groupPosition, int childPosition) {
            return 0;
        }

        // 子ノードの種類数
        @Override
        public int getChildTypeCount() {
            return 3;
        }

        // 指定されたグループの子ノードに関連したView(画面表示)を取得
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            LogUtil.logVerbose("SideBarView", "getChildView: groupPosition=" + groupPosition + ", childPosition=" + childPosition);
            ChildElement element = getChild(groupPosition, childPosition);

            ChildViewHolder holder;
            // A new row stores its holder as the view tag, so a recycled row skips inflation and
            // view lookups.
            if (convertView == null) {
                // 子ノード用レイアウトファイルから レイアウトを作成
                convertView = inflater.inflate(R.layout.sidebar_item_child, parent, false);

                holder = new ChildViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                // キャッシュ記憶してある場合は、キャッシュからViewを復元
                holder = (ChildViewHolder) convertView.getTag();
            }

            // Only the icon and title take element.visibility; the row view itself is left as
            // inflated.
            holder.mIconView.setVisibility(element.visibility);
            // An image is set only for a positive resource id; every row built in initialize
            // passes 0, so no image is set for them.
            if (element.iconRes > 0) {
                holder.mIconView.setImageResource(element.iconRes);
            }
            holder.mTitleView.setVisibility(element.visibility);
            if (TextUtils.isEmpty(element.customTitle)) {
                holder.mTitleView.setText(element.titleResId);
            } else {
                holder.mTitleView.setText(element.customTitle);
            }
            // Rows with code -1 or enabled false are grey (0xffc8c8c8), all others dark grey
            // (0xff323232); isChildSelectable applies the same test.
            if (element.code == -1 || element.enabled == false) {
                holder.mTitleView.setTextColor(0xffc8c8c8);
            } else {
                holder.mTitleView.setTextColor(0xff323232);
            }
            holder.mAdditionalView.setVisibility(View.GONE);

            return convertView; // 表示の設定したviewを返す（この場合は子ノード用のレイアウトファイルから作成したviewを返す）
        }

        // 指定されたグループの子ノード数 を取得
        @Override
        public int getChildrenCount(int groupPosition) {
            ParentElement parent = items.get(groupPosition);
            return parent.children.size();
        }

        // グループ数 を取得
        @Override
        public int getGroupCount() {
            return items.size();
        }

        // 指定されたグループに関連した ID を取得
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        // グループに表示させるノードの種類に関して設定
        @Override
        public int getGroupType(int groupPosition) {
            // Giving the login button its own type 1 keeps ordinary header rows from being handed
            // to it as convertView, and getGroupTypeCount returns 2 to match.
            ParentElement parent = getGroup(groupPosition);
            if (parent instanceof LoginButtonElement) {
                return 1;
            }
            return 0;
        }

        // グループに表示させるノードの種類数
        @Override
        public int getGroupTypeCount() {
            return 2;
        }

        // 指定されたグループに関連したView(画面表示)を取得
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            LogUtil.logVerbose("SideBarView", "getGroupView: groupPosition=" + groupPosition + ", isExpanded=" + isExpanded);
            ParentElement element = getGroup(groupPosition);
            if (element instanceof LoginButtonElement) {
                LoginButtonElement loginButton = (LoginButtonElement) element;
                View view = loginButton.view;
                // Listener, visibility and enabled are reapplied on every draw, so changes made by
                // updateLoginStatus take effect after notifyDataSetChanged; convertView is ignored
                // for this group.
                view.findViewById(loginButton.buttonId).setOnClickListener(loginButton.clickListener);
                view.findViewById(loginButton.buttonId).setVisibility(loginButton.visibility);
                view.findViewById(loginButton.buttonId).setEnabled(loginButton.enabled);
                return view;
            }

            // 処理高速化策の ViewHolder パターン用のオブジェクトを初期化
            GroupViewHolder holder;
            if (convertView == null) {
                // グループ用レイアウトファイルから レイアウトを作成
                convertView = inflater.inflate(R.layout.sidebar_item_parent, parent, false);

                holder = new GroupViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                // キャッシュ記憶してある場合は、キャッシュからViewを復元
                holder = (GroupViewHolder) convertView.getTag();
            }

            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            // A group with no title or no children, such as lineSettings, is squashed to height 0
            // rather than removed, so group positions still match the items list.
            if (element.titleResId == 0 || element.children.size() <= 0) {
                params.height = 0;
                holder.mTitleView.setVisibility(View.GONE);
            } else {
                holder.mTitleView.setVisibility(View.VISIBLE);
                holder.mTitleView.setText(element.titleResId);
                params.height = parentHeight;
            }

            return convertView; // 表示の設定したviewを返す（この場合はグループ用のレイアウトファイルから作成したviewを返す）
        }

        // getGroupID() で取得された ID が互いに安定しているか
        @Override
        public boolean hasStableIds() {
            return true;
        }

        // 指定された ID のノードが選択可能であることを設定
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            LogUtil.logVerbose("SideBarView", "isChildSelectable: groupPosition=" + groupPosition + ", childPosition=" + childPosition);
            ChildElement child = getChild(groupPosition, childPosition);
            // Uses the same test as the colouring in getChildView: rows with code -1 or enabled
            // false are not selectable, so the list does not treat them as clickable.
            if (child == null || (child.code != -1 && child.enabled)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Set by ButterKnife.bind in initialize and assigned again there by findViewById.
     */
    @BindView(R.id.side_list)
    ExpandableListView mListView;
    private SideBarAdapter adapter;
    private List<ParentElement> items;
    private OnClickListener clickListener;

    /**
     * Only the item list exists after construction; the list view, adapter and listener are set up
     * by initialize.
     */
    public SideBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.items = new ArrayList<>();
    }

    // イニシャライズ
    public void initialize(Activity activity, OnClickListener listener) {
        // Both click handlers read this field when a tap happens, so a null listener makes taps do
        // nothing.
        this.clickListener = listener;

        ButterKnife.bind(this);

        // Clearing first lets initialize run again without duplicating groups.
        items.clear();

        // メニュー項目作成.
        LayoutInflater inflater = LayoutInflater.from(activity);

        // ログインボタン.
        LoginButtonElement loginButton = new LoginButtonElement(
                0,
                inflater.inflate(R.layout.include_login_button, null, false),
                R.id.button_login,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 100 is the code reported for the login button; with no listener the tap
                        // is ignored, as in the child click handler.
                        if (clickListener != null) {
                            clickListener.onElementClick(100);
                        }
                    }
                });
        items.add(loginButton);

        ParentElement lineSettings = new ParentElement(200, R.string.side_bar_parent_line_settings);
        items.add(lineSettings);

        // サポート、サービス.
        ParentElement supports = new ParentElement(300, R.string.side_bar_parent_support);
        // Each constructor call appends a row to supports in this order. Codes 6, 7 and 8 are what
        // onElementClick receives, and icon 0 means no image.
        new ChildElement(6,  0, R.string.side_bar_child_auid_settings,          supports);
        new ChildElement(7,  0, R.string.side_bar_child_app_service,            supports);
        new ChildElement(8,  0, R.string.side_bar_child_qa,                     supports);
        items.add(supports);

        // その他.
        ParentElement others = new ParentElement(300, R.string.side_bar_parent_others);
        // Codes 9, 11, 12 and 13 are reported for these rows, in this display order.
        new ChildElement(9,  0, R.string.side_bar_child_eula,                   others);
        new ChildElement(11, 0, R.string.side_bar_child_privacy_policy,         others);
        new ChildElement(12, 0, R.string.side_bar_child_law,                    others);
        new ChildElement(13, 0, R.string.side_bar_child_version_info,           others);
        items.add(others);

        // リスト初期化
        mListView = findViewById(R.id.side_list);
        mListView.setGroupIndicator(null);  // リストのグループ項目の左端に表示されるアイコンを null に初期化
        adapter = new SideBarAdapter(items);
        mListView.setAdapter(adapter);  // リストにアダプターを設定

        // リスト初期表示は全エレメント展開
        for (int i = 0; i < items.size(); i++) {
            // Every group starts expanded, and the group click handler below consumes header taps,
            // so the user can never collapse a group.
            mListView.expandGroup(i);
        }

        // リストの親項目をタップするときの動作
        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView listView, View v, int groupPosition, long id) {
                // 常に true を返すようにして、親項目タップによる折りたたみをさせない
                return true;
            }
        });
        // リストの子項目をタップするときの動作
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                if (clickListener != null) {
                    // The list's adapter is SideBarAdapter, so the cast to ChildElement holds;
                    // returning true marks the tap as handled.
                    ChildElement clickedChild = (ChildElement)parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
                    clickListener.onElementClick(clickedChild.code);
                    return true;
                }
                return false;
            }
        });
    }

    // ログイン状態更新
    public void updateLoginStatus(boolean login) {
        LogUtil.logDebug("SideBarView", "updateLoginStatus: login=" + login);
        // Requires initialize to have run. When logged in, the login button is GONE and children
        // with codes 4 and 5 are VISIBLE; when logged out, the reverse. Other children keep their
        // visibility.
        for (ParentElement group : items) {
            if (group instanceof LoginButtonElement) {
                ((LoginButtonElement) group).visibility = (login)?View.GONE:View.VISIBLE;
            }

            for (ChildElement child : group.children) {
                switch (child.code) {
                    case 4:
                    case 5:
                        child.visibility = (login)?View.VISIBLE:View.GONE;
                        break;
                    default:
                        break;
                }
            }
        }
        // Redraws every row from the updated elements; without this the list keeps showing the old
        // visibility.
        adapter.notifyDataSetChanged();
    }

}
