/*
 * Shows a vertical wheel of strings in an absolute layout, with the chosen entry in a centre slot.
 * A strip holding one text view per string is moved by changing its layout y. Dragging moves the
 * strip directly, and lifting the finger turns the last few touch samples into a velocity. A
 * daemon thread wakes every 10 ms and, while m_isUpdateUIFlag is set, posts a step to the UI
 * thread. Each step slows the fling by one pixel, then eases the strip until an entry sits in the
 * centre slot and commits that index. The context must be an Activity, and destory stops the
 * thread.
 */
package com.Galterex.AiwiMobile.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import java.util.ArrayList;

/***********************************************************************************************************************/
/** Data Member Definition
/***********************************************************************************************************************/
public class CharacterChooser extends AbsoluteLayout
{
    protected String                    DEBUG_TAG                       =   "\u2589" + getClass().getSimpleName();
    /**
     * Area in parent coordinates, fixed at construction.
     */
    private Rect                        m_rect                          ;
    private AbsoluteLayout              m_characterLayout               ;
    /**
     * The same params object the strip uses; code changes y in place and re-applies it with
     * setLayoutParams so the strip is laid out again.
     */
    private AbsoluteLayout.LayoutParams m_characterLayoutParams         ;
    /**
     * Committed selection, set by setIndex or when a snap finishes, not while dragging or
     * flinging.
     */
    private int                         m_characterIndex                =   0;
    private ArrayList<TextView>         m_characterList                 =   new ArrayList<TextView>();
    private int                         m_characterHeight               ;
    private float                       m_characterSize                 =   24.0f;
    /**
     * Pointer id of the drag in progress, or -1 when no finger is tracked.
     */
    private int                         m_beginTouchId                  =   -1;
    /**
     * Strip y at which entry 0 sits in the centre slot; entry i is centred when y equals this
     * minus i times the entry height.
     */
    private int                         m_rePositioningTargetY          =   0;
    /**
     * Divisor for each snap step: the strip moves a fifth of the remaining distance per step.
     */
    private float                       m_rePositioningRate             =   5.0f;
    private int                         m_rePositionTargetIndex         =   0;
    private Thread                      m_rePositioningThread           =   null;
    /**
     * Shared with the update thread: set when a finger lifts, cleared when a new touch starts or a
     * snap finishes.
     */
    private boolean                     m_isUpdateUIFlag                =   false;
    /**
     * Signed pixels per 10 ms step; positive moves the strip down.
     */
    private int                         m_movementVelocity              =   0;
    /**
     * Up to the 10 most recent distinct touch points of the current drag, used for the release
     * velocity.
     */
    private ArrayList<Point>            m_movePositionList              =   new ArrayList<Point>(0);
    private Point                       m_touchBeginPoint               ;
    /**
     * Strip y when the drag began; moves are applied as an offset from it.
     */
    private int                         m_originCharacterLayoutY        =   0;
    private int                         m_layoutHeight                  ;

/***********************************************************************************************************************/
/**Constructor and Initialization Method
/***********************************************************************************************************************/
    public CharacterChooser(Context context, int x, int y, int width, int height, int characterWidth, int characterHeight, String[] characterList, int index)
    {
        super(context);
        this.setLayoutParams(new LayoutParams(width, height, x, y));
        m_layoutHeight = height;
        m_rect = new Rect(x, y, x + width, y + height);
        m_characterHeight = characterHeight;
        m_characterLayout = this.loadCharacterLayout(characterList, characterWidth, m_characterHeight);
        m_characterLayoutParams = (LayoutParams)m_characterLayout.getLayoutParams();
        this.addView(m_characterLayout);
        // For example, a 200 px tall view with 40 px entries gives 80, so entry 2 is centred at
        // strip y 0.
        m_rePositioningTargetY = height / 2 - m_characterHeight / 2;
        // Must follow the lines above, since setIndex reads the centre target, the strip params
        // and the filled entry list.
        this.setIndex(index);
        this.startUpdateThread();
    }
    
/***********************************************************************************************************************/

    public void destory()
    {
        // Stopping the thread first ends new posts; steps already queued on the UI thread return
        // early once m_characterList is null.
        this.stopUpdateThread();
        m_movePositionList.clear();
        m_movePositionList = null;
        m_characterList.clear();
        m_characterList = null;
        m_characterLayout.removeAllViews();
        m_characterLayout = null;
    }
    
/***********************************************************************************************************************/
    
    private AbsoluteLayout loadCharacterLayout(String[] characterList, int characterWidth, int characterHeight)
    {
        AbsoluteLayout characterLayout = new AbsoluteLayout(this.getContext());
        // The strip is one entry tall per string, and each text view sits one entry below the
        // previous, so entry i starts at i times the entry height.
        characterLayout.setLayoutParams(new LayoutParams(characterWidth, characterHeight * characterList.length, 0, 0));
        int verticalOffset = 0;
        for(String character : characterList)
        {
            TextView characterText = new TextView(this.getContext());
            characterText.setText(character);
            characterText.setTextColor(Color.BLACK);
            characterText.setTextSize(m_characterSize);
            characterText.getPaint().setFakeBoldText(true);
            characterText.setGravity(Gravity.CENTER);
            characterText.setLayoutParams(new LayoutParams(characterWidth, characterHeight, 0, verticalOffset));
            characterLayout.addView(characterText);
            // Entries are appended, so this runs only from the constructor while the list is
            // empty.
            m_characterList.add(characterText);
            
            verticalOffset += characterHeight;
        }
        return characterLayout;
    }

/***********************************************************************************************************************/

    public boolean handleTouchEvent(MotionEvent event)
    {
        boolean isTouchHandled = false;
        int actionIndex = 0;
        // Before Froyo there is no getActionIndex, so index 0 is used.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
            actionIndex = event.getActionIndex();
        }
        int touchId = event.getPointerId(actionIndex);
        Point touchPoint = new Point((int)event.getX(actionIndex), (int)event.getY(actionIndex));
        // getAction keeps the pointer index bits, so the POINTER_2 and POINTER_3 constants match
        // pointers at index 1 and 2.
        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_2_DOWN:
            case MotionEvent.ACTION_POINTER_3_DOWN:
            {
                // A second finger is ignored while one is already tracked.
                if(m_beginTouchId != -1)
                {
                    
                } else
                {
                    m_beginTouchId = event.getPointerId(actionIndex);
                    // Clearing the flag stops any running fling or snap, so the finger takes over
                    // from where the strip is.
                    m_isUpdateUIFlag = false;
                    m_movementVelocity = 0;
                    m_touchBeginPoint = new Point(touchPoint);
                    m_originCharacterLayoutY = m_characterLayoutParams.y;
                    if(m_movePositionList.size() > 0)
                    {
                        m_movePositionList.clear();
                    }
                    m_movePositionList.add(touchPoint);
                    isTouchHandled = true;
                }
            } break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_2_UP:
            case MotionEvent.ACTION_POINTER_3_UP:
            {
                if(m_beginTouchId == touchId)
                {
                    // The release point joins the history, still capped at 10 by dropping the
                    // oldest.
                    if(m_movePositionList.size() >= 10)
                    {
                        m_movePositionList.remove(0);
                    }
                    m_movePositionList.add(touchPoint);
                    
                    Point firstPositon = m_movePositionList.get(0);
                    Point lastPosition = m_movePositionList.get(m_movePositionList.size()-1);
                    // Average displacement per sample, truncated. For example, 6 samples from y
                    // 100 to y 160 give 10 px per step, while a slow 5 px drift over 6 samples
                    // gives 0.
                    m_movementVelocity = (int)((float)(lastPosition.y - firstPositon.y)/m_movePositionList.size());
                    m_movePositionList.clear();
                    
                    // With no fling the snap target is chosen now; otherwise the update thread
                    // picks it once the velocity has died out.
                    if(m_movementVelocity == 0)
                    {
                        m_rePositionTargetIndex = this.calculateRePositioningTargetIndex();
                    }

                    m_isUpdateUIFlag = true;
                    m_beginTouchId = -1;
                    isTouchHandled = true;
                }
            } break;
            case MotionEvent.ACTION_MOVE:
            {
                if(m_beginTouchId == touchId)
                {
                    Point lastPosition = m_movePositionList.get(m_movePositionList.size()-1);
                    // Only changed points are recorded, so a finger held still does not dilute the
                    // velocity.
                    if(lastPosition.x != touchPoint.x || lastPosition.y != touchPoint.y)
                    {
                        if(m_movePositionList.size() >= 10)
                        {
                            m_movePositionList.remove(0);
                        }
                        m_movePositionList.add(touchPoint);
                    }

                    // Offset from the start point rather than from the last event, so the strip
                    // follows the finger exactly.
                    int verticalMovement = (touchPoint.y - m_touchBeginPoint.y);
                    if(verticalMovement != 0)
                    {
                        m_characterLayoutParams.y = m_originCharacterLayoutY + verticalMovement;
                        // Reset layout
                        m_characterLayout.setLayoutParams(m_characterLayoutParams);
                    }
                    isTouchHandled = true;
                }
            } break;
        }
        return isTouchHandled;
    }
    
/***********************************************************************************************************************/
    public Rect getRect()
    {
        return m_rect;
    }

/***********************************************************************************************************************/

    public void setIndex(int index)
    {
        // Clamps into range: a negative index or an empty list gives 0, and a too-large index
        // gives the last one; with 5 entries, 7 becomes 4.
        if(index < 0 || m_characterList.size() <= 0)
        {
            m_characterIndex = 0;
        } else
        {
            if(index >= m_characterList.size() && m_characterList.size() > 0)
            {
                m_characterIndex = m_characterList.size() - 1;
            } else
            {
                m_characterIndex = index;
            }
        }
        // Moves the strip at once, without animation, and only when y actually changes.
        int targetY = m_rePositioningTargetY - m_characterIndex * m_characterHeight;
        if(targetY != m_characterLayoutParams.y)
        {
            m_characterLayoutParams.y = targetY;
            // Reset layout
            m_characterLayout.setLayoutParams(m_characterLayoutParams);
        }
    }

/***********************************************************************************************************************/

    public int getIndex()
    {
        return m_characterIndex;
    }
    
/***********************************************************************************************************************/

    public String getCurrentCharacter()
    {
        // Needs at least one entry, since the index is 0 even for an empty list.
        return m_characterList.get(m_characterIndex).getText().toString();
    }

/***********************************************************************************************************************/
    private void startUpdateThread()
    {
        // The cast fails unless the chooser was created with an Activity context.
        final Activity context = (Activity)this.getContext();
        m_rePositioningThread = new Thread(new Runnable()
        {
            public void run()
            {
                boolean threadKeepRun = true;
                while (threadKeepRun)
                {
                    // Posts a step only while the flag is set; all layout changes then happen on
                    // the UI thread.
                    if(m_isUpdateUIFlag)
                    {
                        context.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                // destory() may have run since this was posted
                                if(m_characterList == null)
                                    return;
                                // Zero velocity means the snap phase toward
                                // m_rePositionTargetIndex.
                                if(m_movementVelocity == 0)
                                {
                                    int targetY = m_rePositioningTargetY - (m_rePositionTargetIndex * m_characterHeight);
                                    float ofset = (targetY - m_characterLayoutParams.y)/m_rePositioningRate;
                                    // Moves at least one pixel either way so the snap reaches the
                                    // target. For example, target 0 from y -23 gives 4.6, applied
                                    // as 4; from y -3 it gives 0.6, raised to 1.
                                    if(ofset > 0.0f && ofset < 1.0f)
                                    {
                                        ofset = 1.0f;
                                    } else if(ofset < 0.0f && ofset > -1.0f)
                                    {
                                        ofset = -1.0f;
                                    }
                                    // Only an exact hit gives 0, which commits the index and stops
                                    // the updates.
                                    if(ofset == 0.0f)
                                    {
                                        m_characterIndex = m_rePositionTargetIndex;
                                        m_isUpdateUIFlag = false;
                                    } else
                                    {
                                        m_characterLayoutParams.y += Float.valueOf(ofset).intValue();
                                        // Reset layout
                                        m_characterLayout.setLayoutParams(m_characterLayoutParams);
                                    }
                                } else
                                {
                                    // Brings the velocity one pixel closer to zero each step: 3,
                                    // 2, 1, 0 or -3, -2, -1, 0; a velocity of 1 goes straight to
                                    // 0.
                                    if(m_movementVelocity > 1)
                                    {
                                        m_movementVelocity -= 1;
                                    } else if(m_movementVelocity < 1)
                                    {
                                        m_movementVelocity += 1;
                                    } else
                                    {
                                        m_movementVelocity = 0;
                                    }
                                    
                                    int charaterLayoutTop = m_characterLayoutParams.y;
                                    int charaterLayoutBottom = m_characterLayoutParams.y + (m_characterList.size() * m_characterHeight);
                                    // The fling stops once the strip has left the view entirely,
                                    // above or below.
                                    if(charaterLayoutTop >= m_layoutHeight || charaterLayoutBottom <= 0)
                                    {
                                        m_movementVelocity = 0;
                                    }

                                    // At zero the target is picked, and the next step starts the
                                    // snap phase.
                                    if(m_movementVelocity == 0)
                                    {
                                        m_rePositionTargetIndex = calculateRePositioningTargetIndex();
                                    } else
                                    {
                                        m_characterLayoutParams.y += m_movementVelocity;
                                        // Reset layout
                                        m_characterLayout.setLayoutParams(m_characterLayoutParams);
                                    }
                                }
                            }
                        });
                    }
                    
                    try
                    {
                        // An interrupt from stopUpdateThread ends the sleep with an exception,
                        // which ends the loop.
                        Thread.sleep(10);
                        
                    } catch (Exception e)
                    {
                        threadKeepRun = false;
                    }
                }
                // Clearing the field lets the wait loop in stopUpdateThread finish.
                m_rePositioningThread = null;
            }
        });
        m_rePositioningThread.setName("\u2589RePositioning Thread");
        m_rePositioningThread.setDaemon(true);
        m_rePositioningThread.start();
    }

/***********************************************************************************************************************/

    private void stopUpdateThread()
    {
        // Interrupts the worker, then polls every 20 ms until the worker has cleared the field or
        // shows as interrupted, and finally drops the reference.
        if(m_rePositioningThread != null)
        {
            m_rePositioningThread.interrupt();
            while (m_rePositioningThread != null && !m_rePositioningThread.isInterrupted())
            {
                try
                {
                    Thread.sleep(20);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            m_rePositioningThread = null;
        }
    }
    
/***********************************************************************************************************************/

    private int calculateRePositioningTargetIndex()
    {
        // Picks the entry whose centred position is nearest the strip's current y.
        int rePositioningTargetIndex = 0;
        int charaterLayoutTop = m_characterLayoutParams.y;
        int charaterLayoutBottom = m_characterLayoutParams.y + (m_characterList.size() * m_characterHeight);
        // A strip top at or below the centre slot snaps to the first entry; a strip bottom at or
        // above it snaps to the last.
        if(charaterLayoutTop >= m_rePositioningTargetY)
        {
            rePositioningTargetIndex = 0;
        } else if(charaterLayoutBottom <= m_rePositioningTargetY)
        {
            rePositioningTargetIndex = m_characterList.size() - 1;
        } else
        {
            for(int index = 0; index < m_characterList.size(); index++)
            {
                // rectTop is the strip y that would centre entry index, and the entry is chosen
                // when the strip top plus half an entry falls in that slot. For example, with
                // target 80, 40 px entries and strip top -15, -15 + 20 = 5 lies in 0..40 for index
                // 2, so 2 wins. Ends are inclusive and the loop stops at the first match, so ties
                // go to the lower index.
                int rectTop = m_rePositioningTargetY - (index * m_characterHeight);
                int rectBottom = rectTop +m_characterHeight;
                if(charaterLayoutTop + m_characterHeight/2 >= rectTop && charaterLayoutTop + m_characterHeight/2 <= rectBottom)
                {
                    rePositioningTargetIndex = index;
                    break;
                }
            }
        }
        return rePositioningTargetIndex;
    }

/***********************************************************************************************************************/
}
