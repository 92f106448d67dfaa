/*
 * A LinearLayout that reads a fade duration from its XML attributes (300 when the attribute is
 * absent) and loads the fade animation resource when it is constructed. It also holds an animation
 * listener that removes the panel from layout once an animation ends. A nested SavedState type
 * carries one int through a Parcel, written after the superclass state.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
	private int duration = 300;
	private boolean hidden = false;

	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);

		TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.SlidingPanel, 0, 0);

		// 300 is used when the attribute is absent, matching the field default.
		duration = typedArray.getInt(R.styleable.SlidingPanel_fadeDuration, 300);

		// The styled attributes must be recycled once read, so every value is pulled out before
		// this call.
		typedArray.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	Animation.AnimationListener animationListener = new Animation.AnimationListener()
	{
		@Override
		public final void onAnimationStart(Animation animation)
		{

		}

		@Override
		public final void onAnimationEnd(Animation animation)
		{
			// GONE, unlike INVISIBLE, also stops the panel from taking up space in the parent
			// layout.
			setVisibility(GONE);
		}

		@Override
		public final void onAnimationRepeat(Animation animation)
		{

		}
	};

	/**
	 * Holds the view's saved state plus one extra int, so it can be restored after the view is
	 * recreated.
	 */
	static class SavedState extends BaseSavedState
	{
		int savedValue;

		private SavedState(Parcel in)
		{
			super(in);

			// Reads must follow the same order as writeToParcel: superclass state first, then the
			// int.
			savedValue = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			super.writeToParcel(out, flags);

			out.writeInt(savedValue);
		}

		/**
		 * Parcelable needs this static CREATOR field to rebuild SavedState objects, and arrays of
		 * them, from a Parcel.
		 */
		public final static Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
		{
			@Override
			public final SavedState createFromParcel(Parcel in)
			{
				return new SavedState(in);
			}

			@Override
			public final SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};
	}

}
