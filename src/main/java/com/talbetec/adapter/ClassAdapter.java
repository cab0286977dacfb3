/*
 * Shows class groups and their members in an expandable list. updateData stores the group list and
 * asks the list to redraw. The count and getter methods index into that list, and the two view
 * methods inflate or reuse a row and fill it. Group rows show the group name; child rows show a
 * head image chosen from the member's role code, plus the member's name. Until updateData is
 * called the list is null and getGroupCount reports zero groups, so the list asks for no groups.
 */
package com.talbetec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbetec.R;
import com.talbetec.modle.OrgStructEntity;

import java.util.List;

public class ClassAdapter extends BaseExpandableListAdapter
{
    //角色信息对应表
    private static final int BOY = 1;
    
    private static final int GIRL = 2;
	
	private static final int TEACHER_MAN = 3;
	
	private static final int TEACHER_WOMAN = 4;
	
	private static final int PARENT_FATHER = 5;

	private static final int PARENT_MOTHER = 6;
	
    private LayoutInflater mInflater;
    
    protected Context context;
    
    private List<OrgStructEntity.ClassGroup> classList;
    
    
    public ClassAdapter(Context mContext)
    {
        this.context = mContext;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Swaps in the new list by reference and triggers a redraw; passing null empties the view,
     * since getGroupCount then returns 0.
     */
    public void updateData(List<OrgStructEntity.ClassGroup> classList) {
    	this.classList = classList;
    	notifyDataSetChanged();
    }
    
    @Override
    public int getGroupCount ()
    {
        return classList == null? 0 : classList.size();
    }
    
    @Override
    public int getChildrenCount(int groupPosition)
    {
    	OrgStructEntity.ClassGroup cla = classList.get(groupPosition);
        return cla == null ? 0 : cla.getMembers().size();
    }
    
    @Override
    public OrgStructEntity.ClassGroup getGroup (int groupPosition)
    {
        return classList.get(groupPosition);
    }
    
    @Override
    public OrgStructEntity.ClassMember getChild (int groupPosition, int childPosition)
    {
    	OrgStructEntity.ClassGroup cla  = classList.get(groupPosition);
    	return cla.getMembers().get(childPosition);
    }
        
    @Override
    public long getGroupId (int groupPosition)
    {
        // Group ids are the positions themselves, so group 0 has id 0 whatever class it holds
        // after an update.
        return groupPosition;
    }
    
    @Override
    public long getChildId (int groupPosition, int childPosition)
    {
    	// Child ids repeat across groups: the first member of every group has id 0.
    	return childPosition;
    }
    
    @Override
    public boolean hasStableIds()
    {
        return true;
    }
    
    @Override
    public View getGroupView (int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            // Inflated only when no recycled row is offered; later calls reuse the row through
            // convertView and only refill its text.
            convertView = mInflater.inflate(R.layout.origanization_item, null);
        }
        OrgStructEntity.ClassGroup cla = getGroup(groupPosition);
        
        TextView groupName = (TextView)convertView.findViewById(R.id.groupname);
        // A null group entry, which getChildrenCount allows, shows no name.
        groupName.setText(cla == null ? "" : cla.getName());
        return convertView;
    }
    
    @Override
    public View getChildView (int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.child_item, null);
        }

        OrgStructEntity.ClassMember info = getChild(groupPosition,childPosition);
        ImageView child_head = (ImageView) convertView.findViewById(R.id.child_item_head);
        
        // Role codes 1 to 6 each pick one of six drawables; for any other code nothing is set, so
        // a reused row keeps the head image of the member it showed before. Example: role 4 shows
        // tea_women.
        if(info.getRole() == BOY){
        	child_head.setImageResource(R.drawable.stu_man);
        }else if (info.getRole() == GIRL) {
            child_head.setImageResource(R.drawable.stu_women);
        }else if (info.getRole() == TEACHER_MAN) {
        	child_head.setImageResource(R.drawable.tea_man);
		}else if(info.getRole() == TEACHER_WOMAN) {
			child_head.setImageResource(R.drawable.tea_women);
		}else if(info.getRole() == PARENT_FATHER){
        	child_head.setImageResource(R.drawable.parent_man);
        }else if (info.getRole() == PARENT_MOTHER) {
            child_head.setImageResource(R.drawable.parent_woman);
		}
        
        TextView userName = (TextView)convertView.findViewById(R.id.username);
        userName.setText(info.getName());
        return convertView;
    }
    
    /**
     * 如果child是可选中的，那么这个方法应该返回true。
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }
}
