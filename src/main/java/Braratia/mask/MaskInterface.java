package Braratia.mask;

import Braratia.FloatImage;
import Braratia.Template;

/**
 * A mask that can be drawn on a template as a w x h FloatImage.
 */
public interface MaskInterface {

	/* Value inside within the mask's regions placed on tem, outside elsewhere */
	public FloatImage getAsFloatImage(Template tem,int w,int h,float outside,float inside);
}
