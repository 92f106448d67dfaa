/*
 * An ImageView that tints its image with a ColorStateList, applied as a color filter in SRC_IN
 * mode unless another mode is set. The tint is read from the tint attribute at construction, or
 * set later through setTint. When the drawable state changes, the color for the new state is
 * applied again, with transparent used when no entry matches.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
	private ColorStateList tintList;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		loadAttributes(context, attributeSet, 0);
	}

	public TintableImageView(Context context, AttributeSet attributeSet, int defStyleAttr)
	{
		super(context, attributeSet, defStyleAttr);
		loadAttributes(context, attributeSet, defStyleAttr);
	}

	private void applyTint()
	{
		if(tintList != null)
		{
			// SRC_IN gives the tint color while keeping the drawable's alpha, so the image's shape
			// stays as a solid tinted silhouette.
			setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
		}
	}

	private void loadAttributes(Context context, AttributeSet attributeSet, int defStyleAttr)
	{
		try
		{
			if(context != null)
			{
				TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attributeSet, R.styleable.TintableImageView, defStyleAttr, 0);

				int attributeResId = typedArray.getResourceId(R.styleable.TintableImageView_tint, 0);

				// A resource id is resolved through AppCompatResources so that color state list
				// resources load. Otherwise the attribute is read as an inline color.
				if(attributeResId != 0)
				{
					tintList = AppCompatResources.getColorStateList(context, attributeResId);
				}
				else
				{
					tintList = typedArray.getColorStateList(R.styleable.TintableImageView_tint);
				}

				typedArray.recycle();

				applyTint();
			}
		}
		catch(Resources.NotFoundException e)
		{

		}
	}

	public final void setTint(ColorStateList tintList, PorterDuff.Mode tintMode)
	{
		this.tintList = tintList;
		this.tintMode = tintMode;
		// A null list removes any filter. A non-null list applies the color for the current state
		// at once and redraws.
		if(this.tintList != null)
		{
			super.setColorFilter(this.tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), this.tintMode);
			invalidate();
		}
		else
		{
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		// Only stateful lists need this. For example, with pressed mapped to red and a gray
		// default, pressing the view switches the filter from gray to red.
		if(tintList != null && tintList.isStateful())
		{
			applyTint();
		}
	}
}
