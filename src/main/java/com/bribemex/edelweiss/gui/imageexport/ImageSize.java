package com.bribemex.edelweiss.gui.imageexport;

import com.bribemex.edelweiss.core.Plot;

import java.io.Serializable;

/**
 * Class that defines size parameters for image export.
 */
public class ImageSize implements Serializable
{
    /** Serialization ID number. */
    private static final long serialVersionUID = -6201593591607346442L;
    
    
    /**
     * Enum containing image size values.
     */
    public enum Size
    {
        /**
         * CUSTOM and WINDOW carry 0 x 0. Their real size comes from the custom fields or from
         * Plot.plotWidth and Plot.plotHeight in getWidth and getHeight.
         */
        CUSTOM("Custom size", 0, 0),
        WINDOW("Current window size", 0, 0),
        TINY("Tiny (300 x 200)", 300, 200),
        SMALL("Small (400 x 300)", 400, 300),
        MEDIUM("Medium (600 x 450)", 600, 450),
        LARGE("Large (800 x 600)", 800, 600),
        HUGE("Huge (1200 x 900)", 1200, 900);
        
        /** User friendly name. */
        public String name;
        
        /** Image width in pixels. */
        public int width;
        
        /** Image height in pixels. */
        public int height;
        
        /**
         * Constructs image size object.
         * 
         * @param name User friendly name.
         * @param width Image width in pixels.
         * @param height Image height in pixels.
         */
        Size(String name, int width, int height)
        {
            this.name = name;
            this.width = width;
            this.height = height;
        }
    }
    
    /** Size enum. */
    private Size size;
    
    /** Custom size width (pixels). */
    private int customWidth;
    
    /** Custom size height (pixels). */
    private int customHeight;
    
    
    /**
     * Constructor defaults to medium size.
     * Only for custom size should the custom sizes
     * be given.
     */
    public ImageSize()
    {
        // MEDIUM gives 600 x 450 and also seeds the custom fields with those values.
        this(Size.MEDIUM);
    }
    
    /**
     * Constructor defaults to the custom size values
     * corresponding to the given size.
     * 
     * @param size Size enum.
     */
    public ImageSize(Size size)
    {
        // The custom fields are seeded from the preset. ImageSize(LARGE) stores 800 x 600, which
        // stays if the size is later switched to CUSTOM. CUSTOM and WINDOW seed 0 x 0.
        this(size, size.width, size.height);
    }
    
    /**
     * Constructor gives the image size value.
     * 
     * @param size Size enum.
     * @param customWidth Custom width (pixels).
     * @param customHeight Custom height (pixels).
     */
    public ImageSize(Size size, int customWidth, int customHeight)
    {
        this.size = size;
        this.customWidth = customWidth;
        this.customHeight = customHeight;
    }
    
    /**
     * Copy constructor.
     * 
     * @param other
     */
    public ImageSize(ImageSize other)
    {
        this.size = other.size;
        this.customWidth = other.customWidth;
        this.customHeight = other.customHeight;
    }
    
    /**
     * @return Size enum.
     */
    public Size getSize()
    {
        return size;
    }

    /**
     * Sets the image size enum parameter.
     * 
     * @param size Size enum.
     */
    public void setSize(Size size)
    {
        // The custom width and height are not touched, so switching to CUSTOM reuses the last
        // stored values.
        this.size = size;
    }

    /**
     * @return Image width in pixels, as defined by the image size enum.
     *     If CUSTOM is given, then the custom width is returned.
     *     If WINDOW is given, then the width of the Plot class is returned.
     */
    public int getWidth()
    {
        // A null size makes the switch throw NullPointerException.
        switch (size)
        {
        case CUSTOM:
            return customWidth;
        case WINDOW:
            // Reads the static plot width at call time, so repeated calls can differ if the plot
            // area changes.
            return Plot.plotWidth;
        default:
            // Presets ignore the custom fields, e.g. HUGE always gives 1200 whatever customWidth
            // holds.
            return size.width;
        }
    }
    
    /**
     * @return Image height in pixels, as defined by the image size enum.
     *     If CUSTOM is given, then the custom height is returned.
     *     If WINDOW is given, then the height of the Plot class is returned.
     */
    public int getHeight()
    {
        switch (size)
        {
        case CUSTOM:
            return customHeight;
        case WINDOW:
            // As with the width, this reads the current static plot height at call time.
            return Plot.plotHeight;
        default:
            return size.height;
        }
    }
    
    /**
     * @return Custom image width in pixels.
     */
    public int getCustomWidth()
    {
        return customWidth;
    }

    /**
     * @param customWidth Custom image width in pixels.
     */
    public void setCustomWidth(int customWidth)
    {
        this.customWidth = customWidth;
    }

    /**
     * @return Custom image height in pixels.
     */
    public int getCustomHeight()
    {
        return customHeight;
    }

    /**
     * @param customHeight Custom image height in pixels.
     */
    public void setCustomHeight(int customHeight)
    {
        this.customHeight = customHeight;
    }
    
}
