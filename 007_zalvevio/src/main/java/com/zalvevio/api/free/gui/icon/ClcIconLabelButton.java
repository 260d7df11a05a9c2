package com.zalvevio.api.free.gui.icon;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Convenience class for ClcIconLabel. You should still prefer to create normal (non-clickable) icons with
 * the ClcIconLabel class. Only create one of these button like labels where the icon is worthy
 * of a button.
 */
public class ClcIconLabelButton extends ClcIconLabel
{
	private static final long serialVersionUID = 1L;
	protected Runnable iconClickedRunner = null; 
	
	/**
	 * The parent gets no runner, so only this class's listener runs the action and it runs once
	 * per press.
	 */
	public ClcIconLabelButton(final ClcIcon icon)
	{
		super(icon);

		this.addMouseListener(new MouseAdapter()
		{			
			@Override
			public void mousePressed(MouseEvent e)
			{
				if(ClcIconLabelButton.this.isEnabled())
				{
					if(e.getButton() == MouseEvent.BUTTON1)
					{
						// The runner is read when the press happens, so it can be set or replaced
						// after construction.
						if(iconClickedRunner != null)
							iconClickedRunner.run();
					}
				}
			}		  
		});
	}
	
	public void setIconClickedRunner(Runnable iconClickedRunner)
	{
		this.iconClickedRunner = iconClickedRunner;
	}
}
