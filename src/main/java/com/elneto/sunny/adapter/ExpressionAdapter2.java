package com.elneto.sunny.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elneto.sunny.R;

import java.util.List;

/**
 * Grid of child expressions: the icon named by each item (a_N) with the label at the same index
 * of the names list. getItem returns the icon name.
 */
public class ExpressionAdapter2 extends ArrayAdapter<String> {

    private List<String> mNames;

    /**
     * names runs parallel to objects: label i belongs to icon i, so it must be at least as long.
     */
    public ExpressionAdapter2(Context context, int textViewResourceId, List<String> objects,
            List<String> names) {
        super(context, textViewResourceId, objects);
        this.mNames = names;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row keeps its layout; both the icon and the label are set again below.
            convertView = View.inflate(getContext(), R.layout.row_expression2, null);
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_expression);
        TextView textView = (TextView) convertView.findViewById(R.id.tv_expression);
        String filename = getItem(position);
        int resId = getContext().getResources().getIdentifier(filename, "drawable",
                getContext().getPackageName());
        imageView.setImageResource(resId);
        // This throws if names is shorter than the icon list.
        textView.setText(mNames.get(position));
        return convertView;
    }
}
