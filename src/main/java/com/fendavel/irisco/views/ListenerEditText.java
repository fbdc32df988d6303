/*
 * Passes each key that reaches this edit text before the input method to a single registered
 * listener, then lets the normal pre-IME handling go on. The listener must be set with
 * setKeyImeChangeListener; until then keys pass straight through.
 */
package com.fendavel.irisco.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An edit text that reports keys that reach it before the input method, such as BACK while
 * the keyboard is open.
 */
public class ListenerEditText extends EditText
{
    public interface KeyImeChange
    {
        void onKeyIme(int keyCode, KeyEvent event);
    }

    private KeyImeChange keyImeChangeListener;

    public ListenerEditText(Context context)
    {
        super(context);
    }

    public ListenerEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ListenerEditText(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setKeyImeChangeListener(KeyImeChange listener)
    {
        keyImeChangeListener = listener;
    }

    /**
     * The listener only observes: it runs first, and the superclass result still decides whether
     * the key is consumed.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        if (keyImeChangeListener != null) {
            keyImeChangeListener.onKeyIme(keyCode, event);
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
