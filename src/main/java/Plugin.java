/*
 * Invokes a reflectively loaded image generator with dim[0] as width and dim[1] as height,
 * returning null if the call throws.
 */
import java.lang.reflect.Method;

import processing.core.PImage;

public class Plugin {
	
	public static PImage invokeImageGen(Object object, Method method, int[] dim) {
		
		PImage image = null;
		
		try {
			image = (PImage) method.invoke(object, dim[0], dim[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return image;
	}
	
	
}
