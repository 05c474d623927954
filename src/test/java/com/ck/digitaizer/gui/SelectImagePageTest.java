package com.ck.digitaizer.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.bribemex.edelweiss.gui.Gui;
import com.ck.digitaizer.core.PlotProcessor;

import sun.reflect.ReflectionFactory;

/**
 * DigitAIzer's first wizard page shows the image file chosen with "Load image from file".
 * <p>
 * PlotProcessor's every constructor loads the text models (through TextDetective); this test of the page
 * alone makes the PlotProcessor and the DigitAIzerWizard without their own constructors (the wizard with
 * Wizard's), the wizard given the processor as its constructor would: the rest is the program's
 * DigitAIzerDialog, the wizard's pages and the page's file loading (DigitizationTest runs the whole wizard).
 */
class SelectImagePageTest {

	@TempDir
	Path dir;

	@Test
	void showsTheChosenImage() throws Exception {
		// Two differently coloured neighbouring pixels show that the image is neither mirrored nor
		// shifted and that its colours are kept.
		BufferedImage plot = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		plot.setRGB(5, 7, 0xff0000);
		plot.setRGB(6, 7, 0x0000ff);
		ImageIO.write(plot, "png", dir.resolve("plot.png").toFile());
		// At 1600 x 600, the image is shrunk by half to 800 x 300, keeping its 8:3 ratio.
		BufferedImage wide = new BufferedImage(1600, 600, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(wide, "png", dir.resolve("wide.png").toFile());

		Gui gui = new Gui(); // for its answers to the native file chooser
		// newConstructorForSerialization makes an object that runs only the given superclass's
		// no-argument constructor. PlotProcessor is made with none of its own code, and the wizard
		// with only Wizard's.
		ReflectionFactory rf = ReflectionFactory.getReflectionFactory();
		PlotProcessor pp = (PlotProcessor) rf.newConstructorForSerialization(PlotProcessor.class,
				Object.class.getDeclaredConstructor()).newInstance();
		DigitAIzerWizard wizard = (DigitAIzerWizard) rf.newConstructorForSerialization(DigitAIzerWizard.class,
				Wizard.class.getDeclaredConstructor()).newInstance();
		// This sets the field the wizard's own constructor would have set.
		Field processor = DigitAIzerWizard.class.getDeclaredField("plotProcessor");
		processor.setAccessible(true);
		processor.set(wizard, pp);

		Shell parent = new Shell(gui.display);
		DigitAIzerDialog dialog = new DigitAIzerDialog(parent, wizard);
		try {
			// Without blocking, open returns and the test can drive the dialog.
			dialog.setBlockOnOpen(false);
			dialog.open();
			SelectImagePage page = (SelectImagePage) dialog.getCurrentPage();
			Button next = Gui.find(dialog.getShell(), Button.class, b -> b.getText().contains("Next"));
			// Next stays disabled until an image is loaded.
			assertFalse(next.isEnabled());

			// The chooser's answer is queued before the button opens it.
			gui.chooseFile(dir + "/plot.png");
			Gui.press(dialog.getShell(), "Load image from file");
			// Events are run so the load and relayout finish before checking.
			gui.runEvents(500);

			assertTrue(pp.hasSourceImage());
			assertEquals(dir + "/plot.png", pp.getSourceFilename());
			assertTrue(Gui.find(page.container, Label.class, l -> l.getText().equals(dir + "/plot.png")) != null);
			assertTrue(next.isEnabled());
			// The shown image is held in a static field of the page class.
			ImageData image = DigitAIzerWizardPage.image;
			assertEquals(40, image.width);
			assertEquals(30, image.height);
			assertEquals(new RGB(255, 0, 0), image.palette.getRGB(image.getPixel(5, 7)));
			assertEquals(new RGB(0, 0, 255), image.palette.getRGB(image.getPixel(6, 7)));
			// the canvas it is drawn on takes its size
			assertEquals(40, page.canvasLayoutData.widthHint);
			assertEquals(30, page.canvasLayoutData.heightHint);

			// an image larger than the page shows is shrunk to fit, keeping its aspect ratio
			gui.chooseFile(dir + "/wide.png");
			Gui.press(dialog.getShell(), "Load image from file");
			gui.runEvents(500);
			assertEquals(800, DigitAIzerWizardPage.image.width);
			assertEquals(300, DigitAIzerWizardPage.image.height);
		} finally {
			parent.dispose(); // closing the wizard would ask whether to abort
		}
	}
}
