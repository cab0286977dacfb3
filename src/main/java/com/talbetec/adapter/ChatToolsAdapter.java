/*
 * Supplies the chat tool grid: five fixed icons, each paired by position with a name from a string
 * array resource. getCount follows the icon array, so the name array needs at least that many
 * entries.
 */
package com.talbetec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbetec.R;

public class ChatToolsAdapter extends BaseAdapter {

    private Context context;

    private final int[] toolsImage;

    private final String[] toolsName;
    
    public ChatToolsAdapter(Context mContext)
    {
        this.context = mContext;
        toolsName = context.getResources().getStringArray(R.array.chat_tools_name);
        // Order matters: the icon at index i is shown together with the name at index i.
        toolsImage = new int[] {
                R.drawable.chat_tool_emotion,
                R.drawable.chat_tool_photo,
                R.drawable.chat_tool_camera,
                R.drawable.chat_tool_location,
                R.drawable.chat_tool_paint
        };
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        View gridView;

        // Text and icon are set only when a cell is first inflated, and a recycled view is
        // returned unchanged.
        if (convertView == null )
        {
            gridView = new View(context);

            gridView = inflater.inflate(R.layout.chat_tools_item, null);

            TextView textView = (TextView) gridView.findViewById(R.id.item_name);

            textView.setText(toolsName[position]);

            ImageView imageView = (ImageView)gridView.findViewById(R.id.item_image);

            imageView.setImageResource(toolsImage[position]);
        }
        else
        {
            gridView = convertView;
        }

        return gridView;
    }

    public int getCount()
    {
        return toolsImage.length;
    }

    /**
     * No item object or stable id is offered, so callers work from the position.
     */
    public Object getItem(int position)
    {
        return null;
    }

    public long getItemId(int position)
    {
        return 0;
    }
}
