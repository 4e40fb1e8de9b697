/*
 * Builds a touch button from image views stacked on an absolute layout: a release image, a press
 * image, an optional foreground icon scaled to fit, and an optional centred title. Callers supply
 * drawables, then size and place the button with setBound and setPosition. Both rebuild the layout
 * params from the stored width, height and position, so either may come first. Whoever dispatches
 * touches calls touchBegin, touchMove and touchEnd. The button claims one touch id at a time and
 * swaps image visibility, hiding the release image while pressed only for BUTTON_TYPE_TWO, and
 * getRect gives the same area in parent coordinates for hit tests.
 */
package com.Galterex.AiwiMobile.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.Galterex.AiwiMobile.message.BaseMessage.ButtonType;
import com.Galterex.Framework.Utility.Utility;

/***********************************************************************************************************************/
/** Data Member Definition
/***********************************************************************************************************************/
public class Button extends AbsoluteLayout
{
    /**
     * Log tag built from the runtime class name, so a subclass gets its own tag.
     */
    protected String                    DEBUG_TAG                       =   "\u2589" + getClass().getSimpleName();

    /**
     * Top-left corner in the parent's coordinates; getRect and the button's own layout params are
     * built from it.
     */
    private Point                       m_position                      ;
    /**
     * Width and height in whole pixels, zero until setBound truncates the given floats.
     */
    private int                         m_width                         ;
    private int                         m_height                        ;
    private ImageView                   m_releaseImage                  ;
    private ImageView                   m_pressImage                    ;
    private ImageView                   m_foregroundImage               ;
    private Drawable                    m_externalDrawable              ;
    private TextView                    m_title                         ;
    private ButtonType                  m_buttonType                    ;

    /**
     * True between a claimed touchBegin and the next reset; touchMove ignores events unless it is
     * set.
     */
    private boolean                     m_isTouchBeginFlag              ;
    /**
     * Id of the touch that holds the button, or -1 when free; only a free button accepts
     * touchBegin.
     */
    private int                         m_touchId                       ;
    private int                         m_buttonId                      ;
    private int                         m_buttonIndex                   ;
    private String                      m_name                          ;

/***********************************************************************************************************************/
/**Constructor and Initialization Method
/***********************************************************************************************************************/
    public Button(Context context)
    {
        super(context);
        m_name                  =   "Button";
        m_isTouchBeginFlag      =   false;
        m_releaseImage          =   new ImageView(context);
        m_pressImage            =   new ImageView(context);
        m_foregroundImage       =   new ImageView(context);
        m_externalDrawable      =   null;
        // The default type hides the release image while pressed; other types leave it visible
        // under the press image.
        m_buttonType            =   ButtonType.BUTTON_TYPE_TWO;
        m_title                 =   null;
        m_buttonId              =   0;
        m_buttonIndex           =   0;
        m_width                 =   0;
        m_height                =   0;
        m_position              =   new Point(0, 0);
        // -1 marks the button as free for the next touchBegin.
        m_touchId               =   -1;
    }

/***********************************************************************************************************************/
/**Property Method Definition
/***********************************************************************************************************************/
    public void setName(String name)
    {
        m_name                  =   name;
    }

/***********************************************************************************************************************/

    public String getName()
    {
        return m_name;
    }
    
/***********************************************************************************************************************/
/**Method Definition
/***********************************************************************************************************************/
    public void setReleaseDrawable(Drawable drawable)
    {
        // Each of the three image setters adds its view as a new child, so the call order fixes
        // the drawing order, later children drawing on top; calling release, press, then
        // foreground keeps the icon above both states.
        m_releaseImage.setBackgroundDrawable(drawable);
        m_releaseImage.setVisibility(View.VISIBLE);
        this.addView(m_releaseImage);
    }

/***********************************************************************************************************************/

    public void setPressDrawable(Drawable drawable)
    {
        m_pressImage.setBackgroundDrawable(drawable);
        // The press image starts hidden and is shown only by touchBegin or touchMove.
        m_pressImage.setVisibility(View.INVISIBLE);
        this.addView(m_pressImage);
    }
    
/***********************************************************************************************************************/

    public void setForegroundDrawable(Drawable drawable)
    {
        // setBound scales this view only when it already has a background, so set the foreground
        // before sizing the button.
        m_foregroundImage.setBackgroundDrawable(drawable);
        m_foregroundImage.setVisibility(View.VISIBLE);
        this.addView(m_foregroundImage);
    }

/***********************************************************************************************************************/
  
    public void setExternalDrawable(Drawable drawable)
    {
        // Only stored for callers; nothing in this class draws it.
        this.m_externalDrawable = drawable;
    }

/***********************************************************************************************************************/
  
    public Drawable getExternalDrawable()
    {
        return m_externalDrawable;
    }

/***********************************************************************************************************************/

    public void setTitle(String title, int color, float size, boolean isVisible)
    {
        // The title view is created on the first call, sized to the current width and height;
        // later calls only restyle it, and setBound resizes it.
        if(m_title == null)
        {
            m_title = new TextView(this.getContext());
            m_title.setGravity(Gravity.CENTER);
            m_title.setLayoutParams(new LayoutParams(m_width, m_height, 0, 0));
            this.addView(m_title);
        }
        m_title.setTextSize(size);
        m_title.setTextColor(color);
        m_title.setText(title);
        // Hiding keeps the text, so getTitle still returns it.
        m_title.setVisibility((isVisible? TextView.VISIBLE: TextView.INVISIBLE));
    }
    
/***********************************************************************************************************************/
    
    public String getTitle()
    {
        // Returns null until setTitle has run.
        return (m_title == null? null: m_title.getText().toString());
    }

/***********************************************************************************************************************/
    
    public void setTitleBoldStyle(boolean isBold)
    {
        // Needs setTitle first, since m_title is null until then.
        m_title.getPaint().setFakeBoldText(isBold);
    }

/***********************************************************************************************************************/
    
    public void setButtonId(int id)
    {
        m_buttonId = id;
    }

/***********************************************************************************************************************/

    public int getButtonId()
    {
        return m_buttonId;
    }

/***********************************************************************************************************************/
    
    public void setIndex(int index)
    {
        m_buttonIndex = index;
    }

/***********************************************************************************************************************/

    public int getIndex()
    {
        return m_buttonIndex;
    }

/***********************************************************************************************************************/
    
    public void setButtonType(ButtonType type)
    {
        m_buttonType = type;
    }
    
/***********************************************************************************************************************/

    public ButtonType getButtonType()
    {
        return m_buttonType;
    }

/***********************************************************************************************************************/
    
    public void setBound(float width, float height)
    {
        // Float.intValue truncates toward zero, so 99.8 becomes 99.
        m_width = Float.valueOf(width).intValue();
        m_height = Float.valueOf(height).intValue();
        // The button's own params place it in the parent; the release and press views sit at 0,0
        // inside it at full size.
        this.setLayoutParams(new LayoutParams(m_width, m_height, m_position.x, m_position.y));
        m_releaseImage.setLayoutParams(new LayoutParams(m_width, m_height, 0, 0));
        m_pressImage.setLayoutParams(new LayoutParams(m_width, m_height, 0, 0));

        // Resize foreground image
        Drawable bkgndImage = m_foregroundImage.getBackground();
        if(bkgndImage != null)
        {
            // Uniform fit: both axes use the smaller ratio, so the icon keeps its aspect and fits
            // inside. For example, a 100x60 button with a 50x50 icon gives ratios 2.0 and 1.2; 1.2
            // is used, so the icon becomes 60x60 at left 20, top 0.
            float widthRatio = m_width / (float)bkgndImage.getIntrinsicWidth();
            float heightRatio = m_height / (float)bkgndImage.getIntrinsicHeight();
            if(widthRatio < heightRatio)
            {
                heightRatio = widthRatio;
            } else
            {
                widthRatio = heightRatio;
            }
            int foregroundWidth = Float.valueOf(bkgndImage.getIntrinsicWidth() * widthRatio).intValue();
            int foregroundHeight = Float.valueOf(bkgndImage.getIntrinsicHeight() * heightRatio).intValue();
            // Centres the scaled icon; leftover space is halved and truncated, so an odd extra
            // pixel falls on the right or bottom.
            int foregroundLeft = Float.valueOf((m_width - foregroundWidth)/2.0f).intValue();
            int foregroundtop = Float.valueOf((m_height - foregroundHeight)/2.0f).intValue();
            m_foregroundImage.setLayoutParams(new LayoutParams(foregroundWidth, foregroundHeight, foregroundLeft, foregroundtop));
        }
        // Keeps an existing title filling the whole button so its centred gravity stays in the
        // middle.
        if(m_title != null)
        {
            m_title.setLayoutParams(new LayoutParams(m_width, m_height, 0, 0));
        }
    }
    
/***********************************************************************************************************************/
    
    public Rect getRect()
    {
        // Rect in parent coordinates; at position 10,20 with size 100x60 it spans 10,20 to 110,80.
        return new Rect(m_position.x, m_position.y, m_position.x +m_width, m_position.y + m_height);
    }
    
/***********************************************************************************************************************/

    public void setPosition(float x, float y)
    {
        m_position.x = Float.valueOf(x).intValue();
        m_position.y = Float.valueOf(y).intValue();
        // Re-applies the current size, so setBound and setPosition can be called in either order.
        this.setLayoutParams(new LayoutParams(m_width, m_height, m_position.x, m_position.y));
    }

/***********************************************************************************************************************/

    public Point getPosition()
    {
        // Returns the button's own Point, which setPosition updates in place.
        return m_position;
    }
    
/***********************************************************************************************************************/

    public int getTouchId()
    {
        return m_touchId;
    }
    
/***********************************************************************************************************************/

    public void reset()
    {
        // Frees the touch slot and restores the unpressed look regardless of button type.
        m_touchId = -1;
        m_isTouchBeginFlag = false;
        if(m_pressImage != null)
        {
            m_pressImage.setVisibility(View.INVISIBLE);
        }
        m_releaseImage.setVisibility(View.VISIBLE);
    }
    
/***********************************************************************************************************************/
    
    public boolean touchBegin(int touchId)
    {
        // Returns false when another touch already holds the button, so the caller can tell
        // whether this touch claimed it.
        boolean isPressed = true;
        if(m_touchId == -1)
        {
            m_touchId = touchId;
            m_isTouchBeginFlag = true;
            if(m_pressImage != null)
            {
                m_pressImage.setVisibility(View.VISIBLE);
                // BUTTON_TYPE_TWO swaps the images; other types show the press image over the
                // still visible release image.
                switch(m_buttonType)
                {
                    case BUTTON_TYPE_TWO:
                    {
                        m_releaseImage.setVisibility(View.INVISIBLE);
                    } break;
                    default:
                    {
                        
                    }
                }
            }
        } else
        {
            isPressed = false;
        }
        return isPressed;
    }

/***********************************************************************************************************************/
    
    public void touchMove(int touchId, Point touchPoint)
    {
        // Only the touch that claimed the button in touchBegin changes its state; other ids are
        // ignored.
        if(touchId == m_touchId && m_isTouchBeginFlag)
        {
            // touchPoint must be in the same parent coordinates as m_position, because getRect is
            // built from it.
            if(Utility.rectContainPoint(this.getRect(), touchPoint))
            {
                // Point is in the button area
                if(m_pressImage != null)
                {
                    m_pressImage.setVisibility(View.VISIBLE);
                    switch(m_buttonType)
                    {
                        case BUTTON_TYPE_TWO:
                        {
                            m_releaseImage.setVisibility(View.INVISIBLE);
                        } break;
                        default:
                        {
                            
                        }
                    }
                }                
            } else
            {
                // Dragging out of the area shows the released look but keeps the touch claimed, so
                // dragging back in presses it again.
                if(m_pressImage != null)
                {
                    m_pressImage.setVisibility(View.INVISIBLE);
                    switch(m_buttonType)
                    {
                        case BUTTON_TYPE_TWO:
                        {
                            m_releaseImage.setVisibility(View.VISIBLE);
                        } break;
                        default:
                        {
                            
                        }
                    }
                }
            }
        }
    }

/***********************************************************************************************************************/
    
    public void touchEnd()
    {
        // Ends any claimed touch without checking its id, making the button free again.
        this.reset();
    }

/***********************************************************************************************************************/
}
