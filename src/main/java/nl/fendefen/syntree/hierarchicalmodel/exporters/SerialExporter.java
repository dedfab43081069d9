/*
 * Saves a model as Base64 text of its Java serialization and reads it back. Writing runs
 * modelToFile through modelToBase64, and reading runs fileToModel through base64ToModel, which
 * decodes, deserializes under a class filter and casts. Errors are printed and give null, or the
 * "failure" text when encoding.
 */
package nl.fendefen.syntree.hierarchicalmodel.exporters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;

import com.migcomponents.migbase64.Base64;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;

public class SerialExporter
{
	/**
	 * Only the classes that a model is made of may be read back from a file.
	 */
	private static final ObjectInputFilter MODEL_CLASSES = ObjectInputFilter.Config.createFilter(
			"nl.fendefen.**;rtf.*;java.lang.*;java.util.*;java.text.*;java.awt.*;java.awt.color.*;java.awt.font.*;"
			+ "javax.swing.text.*;javax.swing.event.*;!*");

	public static void modelToFile(HierarchicalModel model, File file) throws IOException
	{
		String data = modelToBase64(model);
		// On encoding failure the stream is never opened, so an existing file keeps its contents.
		if ("failure".equals(data)) return;
		try (FileOutputStream fos = new FileOutputStream(file))
		{
			fos.write(data.getBytes());
		}
	}

	public static HierarchicalModel fileToModel(File file)
	{
		HierarchicalModel ret = null;

		try
		{
			byte[] b = Files.readAllBytes(file.toPath());
			return base64ToModel(b);
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		return ret;
	}

	public static String modelToBase64(HierarchicalModel model)
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(model);
			// Closing flushes buffered object data into baos before its bytes are taken.
			oos.close();

			return Base64.encodeToString(baos.toByteArray(), true);
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		return "failure";
	}

	public static HierarchicalModel base64ToModel(byte[] s)
	{
		HierarchicalModel ret = null;
		try
		{
			byte[] decced = Base64.decode(s);
			if (decced == null) { System.out.println("Sexp: decced == null"); return ret; }
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(decced));
			// The filter has to be set before readObject, since the stream refuses it once reading
			// has begun.
			ois.setObjectInputFilter(MODEL_CLASSES);
			ret = (HierarchicalModel) ois.readObject();
			ois.close();
		} catch (ClassNotFoundException | IOException e)
		{
			e.printStackTrace();
		}

		return ret;
	}
}
