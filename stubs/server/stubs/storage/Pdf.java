package stubs.storage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import stubs.storage.StorageServer.Fault;

/**
 * Part of the storage server replacement (StorageServer): the PDF work, done by PDFBox, page
 * images for the app's PDF viewer, and the drawings the viewer posts put on the pages of a new PDF.
 */
final class Pdf {

	private Pdf() {
	}

	/**
	 * Writes page pageNo (from 1) as JPEG; 404 when the file has no such page or is no PDF.
	 *
	 * @return the number of pages
	 */
	static int page(File pdf, int pageNo, OutputStream out) throws IOException {
		PDDocument doc;
		try {
			doc = Loader.loadPDF(pdf);
		} catch (IOException e) {
			throw new Fault(404);
		}
		try {
			if (pageNo < 1 || pageNo > doc.getNumberOfPages()) {
				throw new Fault(404);
			}
			BufferedImage image = new PDFRenderer(doc).renderImageWithDPI(pageNo - 1, 96, ImageType.RGB);
			ImageIO.write(image, "jpg", out);
			return doc.getNumberOfPages();
		} finally {
			doc.close();
		}
	}

	/**
	 * Saves source with the drawings on its pages as target. The drawings are the viewer's:
	 * &lt;page pageno= width= height=&gt; (the size of its page image) holding &lt;item type=&gt;
	 * line, curvilinear (start, middle..., end), rect (its corners) or text (text, start of the
	 * base line, corners, bgcolor), with color "a,r,g,b" and weight (stroke width or text size).
	 */
	static void annotate(File source, Element drawings, File target) throws IOException {
		PDDocument doc = Loader.loadPDF(source);
		try {
			PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
			NodeList pages = drawings.getElementsByTagName("page");
			for (int i = 0; i < pages.getLength(); i++) {
				Element page = (Element) pages.item(i);
				int pageNo = Integer.parseInt(page.getAttribute("pageno"));
				if (pageNo < 1 || pageNo > doc.getNumberOfPages()) {
					continue;
				}
				PDPage pdfPage = doc.getPage(pageNo - 1);
				PDRectangle box = pdfPage.getCropBox();
				float sx = box.getWidth() / Float.parseFloat(page.getAttribute("width"));
				float sy = box.getHeight() / Float.parseFloat(page.getAttribute("height"));
				PDPageContentStream cs = new PDPageContentStream(doc, pdfPage, PDPageContentStream.AppendMode.APPEND,
						true, true);
				try {
					NodeList items = page.getElementsByTagName("item");
					for (int j = 0; j < items.getLength(); j++) {
						draw(cs, (Element) items.item(j), box, sx, sy, font);
					}
				} finally {
					cs.close();
				}
			}
			doc.save(target);
		} finally {
			doc.close();
		}
	}

	private static void draw(PDPageContentStream cs, Element item, PDRectangle box, float sx, float sy,
			PDType1Font font) throws IOException {
		String type = item.getAttribute("type");
		float weight = Float.parseFloat(Records.text(item, "weight").isEmpty() ? "1" : Records.text(item, "weight"));
		List<float[]> line = new ArrayList<float[]>();
		List<float[]> corners = new ArrayList<float[]>();
		float[] start = null;
		for (Node n = item.getFirstChild(); n != null; n = n.getNextSibling()) {
			String name = n.getNodeName();
			if (name.equals("start") || name.equals("middle") || name.equals("end")) {
				float[] point = point(n.getTextContent(), box, sx, sy);
				line.add(point);
				start = start == null ? point : start;
			} else if (name.endsWith("top") || name.endsWith("bottom")) {
				corners.add(point(n.getTextContent(), box, sx, sy));
			}
		}
		if (type.equals("text")) {
			int[] bg = color(Records.text(item, "bgcolor"));
			if (bg[0] > 0 && corners.size() == 4) {
				cs.setNonStrokingColor(bg[1] / 255f, bg[2] / 255f, bg[3] / 255f);
				path(cs, corners);
				cs.fill();
			}
			int[] fg = color(Records.text(item, "color"));
			float size = weight * sy;
			cs.setNonStrokingColor(fg[1] / 255f, fg[2] / 255f, fg[3] / 255f);
			cs.beginText();
			cs.setFont(font, size);
			cs.setLeading(size * 1.2f);
			cs.newLineAtOffset(start[0], start[1]);
			for (String text : Records.text(item, "text").split("\n")) {
				StringBuilder shown = new StringBuilder();
				for (char ch : text.toCharArray()) {
					try {
						font.encode(String.valueOf(ch));
						shown.append(ch);
					} catch (IllegalArgumentException e) {
						shown.append('?');
					}
				}
				cs.showText(shown.toString());
				cs.newLine();
			}
			cs.endText();
		} else {
			int[] fg = color(Records.text(item, "color"));
			cs.setStrokingColor(fg[1] / 255f, fg[2] / 255f, fg[3] / 255f);
			cs.setLineWidth(weight * sx);
			path(cs, type.equals("rect") ? corners : line);
			if (type.equals("rect")) {
				cs.closePath();
			}
			cs.stroke();
		}
	}

	private static void path(PDPageContentStream cs, List<float[]> points) throws IOException {
		for (int i = 0; i < points.size(); i++) {
			if (i == 0) {
				cs.moveTo(points.get(i)[0], points.get(i)[1]);
			} else {
				cs.lineTo(points.get(i)[0], points.get(i)[1]);
			}
		}
	}

	/**
	 * "x,y" of the page image (origin top left) on the PDF page (origin bottom left).
	 */
	private static float[] point(String xy, PDRectangle box, float sx, float sy) {
		String[] p = xy.split(",");
		return new float[] { box.getLowerLeftX() + Float.parseFloat(p[0].trim()) * sx,
				box.getUpperRightY() - Float.parseFloat(p[1].trim()) * sy };
	}

	/**
	 * @return alpha, red, green, blue of "a,r,g,b"
	 */
	private static int[] color(String argb) {
		String[] p = argb.split(",");
		int[] c = new int[] { 255, 0, 0, 0 };
		for (int i = 0; i < 4 && p.length == 4; i++) {
			c[i] = Integer.parseInt(p[i].trim());
		}
		return c;
	}
}
