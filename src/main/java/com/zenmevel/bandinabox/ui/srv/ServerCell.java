/*
 * Row view for the connection list, showing a host and a name. onFinishInflate looks up both text
 * fields among the inflated children, so the view must come from a layout containing those ids
 * before setIP or setName is called.
 */
package com.zenmevel.bandinabox.ui.srv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmevel.bandinabox.R;

public class ServerCell extends LinearLayout
{
    TextView ipField;
    TextView nameField;

    public ServerCell(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ServerCell(Context context)
    {
        super(context);
    }

    @Override protected void onFinishInflate()
    {
        ipField = (TextView)findViewById(R.id.dlgConnectionCellIP);
        nameField = (TextView)findViewById(R.id.dlgConnectionCellName);
        super.onFinishInflate();
    }

    public void setIP(String ip)
    {
        ipField.setText(ip);
    }

    public void setName(String name)
    {
        nameField.setText(name);
    }
}
