/*
 * Reads an ad payload archive, turns its content.xml into a Body tree, and then uses the first
 * layout of that tree to produce a bitmap and to react to taps. parsePayload checks that the file
 * exists, pulls the content.xml entry out of the zip and passes the text to parsePayloadXml.
 * parsePayloadXml builds the Body, Layout, LayoutLayer, Resource and Action objects. It then
 * either calls onFail with a reason and returns, or calls onSuccess with the finished body.
 * getPayloadBitmap and onClick take that Body afterwards: a layer's content points to a resource
 * or an action by id, and the id is looked up in the body's lists. Both methods read files from
 * the same archive path that was passed to parsePayload.
 */
package net.nornevo.reader.model.ad.Payload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.model.Episode;
import net.nornevo.reader.utils.ComicUtil;
import net.nornevo.reader.utils.FileUtil;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class PayloadParser {
	/**
	 * Element names looked up in content.xml. The same name, such as type, content or id, is
	 * reused at several nesting levels and is matched only against direct children of the current
	 * element.
	 */
	public static final String version = "version";
	public static final String type = "type";
	public static final String body = "body";
	public static final String layout = "layout";
	public static final String resource = "resource";
	public static final String action = "action";
	public static final String layouts = "layouts";
	public static final String size = "size";
	public static final String layer = "layer";
	public static final String content_mode = "content_mode";
	public static final String content = "content";
	public static final String resources = "resources";
	public static final String resource_id = "resource_id";
	public static final String action_id = "action_id";
	public static final String id = "id";
	public static final String url = "url";
	public static final String actions = "actions";
	public static final String behavior = "behavior";
	public static final String jump_url = "jump_url";
	public static final String frame = "frame";

	/**
	 * Called synchronously on the thread that called parsePayload.
	 */
	public interface PayloadParserListener {
		public void onSuccess(Body body);

		public void onFail(String reason);
	}

	/**
	 * payloadPath must name a zip archive; only its entry named content.xml is read here.
	 */
	public static void parsePayload(Activity reader, String payloadPath,
			PayloadParserListener listener) {
		File payloadFile = new File(payloadPath);
		if (!payloadFile.exists()) {
			listener.onFail("文件不存在");
			return;
		}

		String payloadXml = FileUtil.getTextFileFromZip(payloadFile,
				"content.xml");
		// TextUtils.isEmpty also covers null, so both missing and empty text are reported as a
		// read failure before any parsing.
		if (TextUtils.isEmpty(payloadXml)) {
			listener.onFail("文件读取失败");
			return;
		}

		parsePayloadXml(payloadXml, listener);
	}

	/**
	 * parse xml data
	 * 
	 * @param data
	 */
	private static void parsePayloadXml(String data,
			PayloadParserListener listener) {
		if (TextUtils.isEmpty(data)) {
			listener.onFail("数据为空");
			return;
		}

		Document payloadDocument;
		try {
			SAXReader saxReader = new SAXReader();
			// external entities are never loaded
			saxReader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Every external entity resolves to an empty stream, so DOCTYPE references
					// expand to nothing instead of reading a file or URL.
					return new InputSource(new StringReader(""));
				}
			});
			payloadDocument = saxReader.read(new StringReader(data));
		} catch (DocumentException e) {
			e.printStackTrace();
			listener.onFail("解析器初始化失败");
			return;
		}

		// The root element's own name is never checked; only its direct children version, type,
		// layouts, resources and actions are read.
		Element payloadElement = payloadDocument.getRootElement();
		if (payloadElement == null) {
			listener.onFail("没有数据");
			return;
		}

		// Body fields stay null when their elements are absent. A list is created only when its
		// container element exists, so an empty layouts element gives an empty list rather than
		// null.
		Body payloadBody = new Body();
		// version
		Element payloadVersionElement = payloadElement.element(version);
		if (payloadVersionElement != null) {
			payloadBody.version = payloadVersionElement.getText();
		}

		// type
		Element payloadTypeElement = payloadElement.element(type);
		if (payloadTypeElement != null) {
			payloadBody.type = payloadTypeElement.getText();
		}

		// layouts
		Element payloadLayoutsElements = payloadElement.element(layouts);
		if (payloadLayoutsElements != null) {
			List<Element> payloadLayoutsList = payloadLayoutsElements
					.elements();
			if (payloadLayoutsList != null) {
				payloadBody.layouts = new ArrayList<Layout>();

				for (int i = 0; i < payloadLayoutsList.size(); i++) {
					Element payloadLayoutElement = payloadLayoutsList.get(i);
					// layout
					String elementName = payloadLayoutElement.getName();
					// Children not named layout are skipped, and a layout with no child elements
					// is dropped rather than added empty.
					if (!TextUtils.isEmpty(elementName)
							&& elementName.equals(layout)) {
						List<Element> layoutElements = payloadLayoutElement
								.elements();
						if (layoutElements != null && layoutElements.size() != 0) {
							Layout eachLayout = new Layout();
							// Every layout that is added has a non-null layer list.
							eachLayout.layers = new ArrayList<LayoutLayer>();
							for (int j = 0; j < layoutElements.size(); j++) {
								Element layoutElement = layoutElements.get(j);
								String layoutElementName = layoutElement
										.getName();
								if (TextUtils.isEmpty(layoutElementName)) {
									continue;
								}
								// size
								if (layoutElementName.equals(size)) {
									String layoutSize = layoutElement.getText();
									if (!TextUtils.isEmpty(layoutSize)) {
										if (layoutSize.startsWith("{")
												&& layoutSize.endsWith("}")) {
											layoutSize = layoutSize.replace(
													"{", "");
											layoutSize = layoutSize.replace(
													"}", "");
											String[] layoutSizes = layoutSize
													.split(",");
											if (layoutSizes != null
													&& layoutSizes.length == 2) {
												int width = 0, height = 0;
												try {
													width = Integer
															.valueOf(layoutSizes[0]);
													height = Integer
															.valueOf(layoutSizes[1]);
												} catch (NumberFormatException e) {
													// continue moves on to the next child of this
													// layout, not to the next layout, so the layout
													// keeps whatever size it already had.
													continue;
												}
												eachLayout.size = new Point(
														width, height);
											}
										}
									}
								}
								// layer
								else if (layoutElementName.equals(layer)) {
									LayoutLayer eachLayer = new LayoutLayer();

									// frame; a malformed frame drops the whole layer
									Element frameElement = layoutElement
											.element(frame);
									// A layer with no frame element is still kept, with frame left
									// null.
									if (frameElement != null) {
										String frameText = frameElement
												.getText();
										if (TextUtils.isEmpty(frameText)
												|| !frameText.startsWith("{")
												|| !frameText.endsWith("}")) {
											continue;
										}
										frameText = frameText.replace(
												"{", "");
										frameText = frameText.replace(
												"}", "");
										// For example {10,20,300,50} splits into four parts:
										// frame[0] becomes Point(10,20) for the origin and
										// frame[1] becomes Point(300,50), which holds width and
										// height in its x and y.
										String[] frameTextArray = frameText
												.split(",");
										if (frameTextArray == null
												|| frameTextArray.length != 4) {
											continue;
										}
										int x = 0, y = 0, width = 0, height = 0;
										try {
											x = Integer
													.valueOf(frameTextArray[0]);
											y = Integer
													.valueOf(frameTextArray[1]);
											width = Integer
													.valueOf(frameTextArray[2]);
											height = Integer
													.valueOf(frameTextArray[3]);
										} catch (NumberFormatException e) {
											continue;
										}
										eachLayer.frame = new ArrayList<Point>();
										eachLayer.frame.add(new Point(
												x, y));
										eachLayer.frame.add(new Point(
												width, height));
									}

									// content mode
									Element contentModeElement = layoutElement
											.element(content_mode);
									if (contentModeElement != null) {
										eachLayer.contentMode = contentModeElement
												.getText();
									}
									// content
									Element contentElement = layoutElement
											.element(content);
									// The content type decides which id matters: getPayloadBitmap
									// pairs type "resource" with resourceId, and onClick pairs
									// "action" with actionId.
									if (contentElement != null) {
										eachLayer.content = new LayoutLayerContent();

										// content type
										Element contentTypeElement = contentElement
												.element(type);
										if (contentTypeElement != null) {
											eachLayer.content.type = contentTypeElement
													.getText();
										}
										// resource id
										Element contentResourceIdElement = contentElement
												.element(resource_id);
										if (contentResourceIdElement != null) {
											eachLayer.content.resourceId = contentResourceIdElement
													.getText();
										}
										// action id
										Element contentActionIdElement = contentElement
												.element(action_id);
										if (contentActionIdElement != null) {
											eachLayer.content.actionId = contentActionIdElement
													.getText();
										}
									}

									// Layers keep document order, and getPayloadBitmap and onClick
									// both scan them in that order.
									eachLayout.layers.add(eachLayer);
								}
							}
							// A layout is added even when none of its children were size or layer,
							// leaving size null and layers empty.
							payloadBody.layouts.add(eachLayout);
						}
					}
				}
			}
		}

		// resources
		Element resourcesElement = payloadElement.element(resources);
		if (resourcesElement != null) {
			List<Element> resourceElementList = resourcesElement.elements();
			if (resourceElementList != null) {
				payloadBody.resources = new ArrayList<Resource>();

				for (int i = 0; i < resourceElementList.size(); i++) {
					Element eachResourceElement = resourceElementList.get(i);
					// Every child of resources becomes a Resource whatever its element name; a
					// missing id, type or url leaves that field null.
					if (eachResourceElement != null) {
						Resource eachResource = new Resource();

						// id
						Element idElement = eachResourceElement.element(id);
						if (idElement != null) {
							eachResource.id = idElement.getText();
						}
						// type
						Element typeElement = eachResourceElement.element(type);
						if (typeElement != null) {
							eachResource.type = typeElement.getText();
						}
						// url
						Element urlElement = eachResourceElement.element(url);
						if (urlElement != null) {
							eachResource.url = urlElement.getText();
						}
						// Resources with duplicate ids are all kept; getPayloadBitmap uses the
						// first one whose id matches.
						payloadBody.resources.add(eachResource);
					}
				}
			}
		}

		// actions
		Element actionsElement = payloadElement.element(actions);
		if (actionsElement != null) {
			List<Element> actionElementList = actionsElement.elements();
			if (actionElementList != null) {
				payloadBody.actions = new ArrayList<Action>();

				for (int i = 0; i < actionElementList.size(); i++) {
					Element eachActionElement = actionElementList.get(i);
					// As with resources, every child of actions becomes an Action regardless of
					// its element name.
					if (eachActionElement != null) {
						Action eachAction = new Action();
						// id
						Element idElement = eachActionElement.element(id);
						if (idElement != null) {
							eachAction.id = idElement.getText();
						}
						// type
						Element typeElement = eachActionElement.element(type);
						if (typeElement != null) {
							eachAction.type = typeElement.getText();
						}
						// behavior
						Element behaviorElement = eachActionElement
								.element(behavior);
						if (behaviorElement != null) {
							eachAction.behavior = new ActionBehavior();

							// type
							Element behaviorTypeElement = behaviorElement
									.element(type);
							if (behaviorTypeElement != null) {
								eachAction.behavior.type = behaviorTypeElement
										.getText();
							}
							// jumpUrl
							Element behaviorJumpUrlElement = behaviorElement
									.element(jump_url);
							if (behaviorJumpUrlElement != null) {
								eachAction.behavior.jumpUrl = behaviorJumpUrlElement
										.getText();
							}
							// content
							Element behaviorContentElement = behaviorElement
									.element(content);
							if (behaviorContentElement != null) {
								// Only type and resource_id are read under behavior content;
								// onClick needs resourceId for jump_comicreader.
								eachAction.behavior.content = new ActionBehaviorContent();
								// type
								Element behaviorContentTypeElement = behaviorContentElement
										.element(type);
								if (behaviorContentTypeElement != null) {
									eachAction.behavior.content.type = behaviorContentTypeElement
											.getText();
								}
								// resourceId
								Element behaviorContentResourceIdElement = behaviorContentElement
										.element(resource_id);
								if (behaviorContentResourceIdElement != null) {
									eachAction.behavior.content.resourceId = behaviorContentResourceIdElement
											.getText();
								}
							}
						}

						payloadBody.actions.add(eachAction);
					}
				}
			}
		}

		// Malformed size or frame entries were skipped silently, so success does not mean every
		// layout or layer was kept.
		listener.onSuccess(payloadBody);
	}

	/**
	 * 获取图层的位图
	 * */
	public static Bitmap getPayloadBitmap(Body payloadBody,
			String payloadFilePath) {
		// Searches only the first layout. Returns null when there is no layout, no layer, or no
		// usable resource layer.
		Bitmap res = null;
		if (payloadBody == null || payloadBody.layouts == null
				|| payloadBody.layouts.size() == 0) {
			return res;
		}

		Layout firstLayout = payloadBody.layouts.get(0);
		if (firstLayout.layers == null || firstLayout.layers.size() == 0) {
			return res;
		}

		for (int i = 0; i < firstLayout.layers.size(); i++) {
			LayoutLayer eachLayer = firstLayout.layers.get(i);
			// A layer with no content or an empty type ends the search with null, even if a
			// resource layer comes after it.
			if (eachLayer == null
					|| eachLayer.content == null
					|| ComicUtil
							.isEmpty(eachLayer.content.type)) {
				return res;
			}
			// Layers of other types, such as action, are passed over. The first resource layer
			// decides the result: either a bitmap is loaded or null is returned, and no later
			// layer is tried.
			if (eachLayer.content.type.equals("resource")) {
				if (ComicUtil
						.isEmpty(eachLayer.content.resourceId)
						|| payloadBody.resources == null) {
					return res;
				}
				String fileUrl = null;
				for (int j = 0; j < payloadBody.resources.size(); j++) {
					Resource resource = payloadBody.resources.get(j);
					if (resource == null) {
						continue;
					}
					if (eachLayer.content.resourceId.equals(resource.id)) {
						fileUrl = resource.url;
						break;
					}
				}
				// The resource url is used as an entry name inside the archive at payloadFilePath.
				// An id with no matching resource, or a resource with an empty url, leaves res
				// null.
				if (!TextUtils.isEmpty(fileUrl)) {
					res = FileUtil.getBitmapFromZip(
							new File(payloadFilePath), fileUrl);
				}

				break;
			}
		}
		return res;
	}

	/**
	 * Scans the first layout's layers in order and handles each action layer. A jump_web action
	 * opens its jumpUrl, and a jump_comicreader action opens Reader on a comic stored inside the
	 * payload archive.
	 */
	public static void onClick(Body payloadBody, Context activity,
			String payloadFilePath) {
		if (payloadBody == null || payloadBody.layouts == null
				|| payloadBody.layouts.size() == 0) {
			return;
		}

		Layout firstLayout = payloadBody.layouts.get(0);
		// A layout with only one layer does nothing here, even if that layer is an action.
		if (firstLayout.layers == null || firstLayout.layers.size() < 2) {
			return;
		}

		for (int i = 0; i < firstLayout.layers.size(); i++) {
			LayoutLayer eachLayer = firstLayout.layers.get(i);
			if (eachLayer == null
					|| eachLayer.content == null
					|| ComicUtil
							.isEmpty(eachLayer.content.type)) {
				// A layer lacking content or type stops handling of every remaining layer, and so
				// does an action layer without actionId.
				return;
			}
			if (eachLayer.content.type.equals("action")) {
				if (ComicUtil
						.isEmpty(eachLayer.content.actionId)
						|| payloadBody.actions == null) {
					return;
				}
				for (int j = 0; j < payloadBody.actions.size(); j++) {
					Action action = payloadBody.actions.get(j);
					if (action == null || TextUtils.isEmpty(action.id)) {
						continue;
					}
					// An action without an id never matches, since it was skipped above.
					if (action.id.equals(eachLayer.content.actionId)) {
						if (action.behavior == null
								|| TextUtils.isEmpty(action.behavior.type)) {
							// break only ends the action search for this layer; the outer loop
							// goes on with the next layer.
							break;
						}
						if (action.behavior.type.equals("jump_web")) {
							// jump to web
							if (!TextUtils.isEmpty(action.behavior.jumpUrl)) {
								// The URL goes to the system through ACTION_VIEW, and the method
								// returns at once, so later layers are not handled.
								Uri uri = Uri.parse(action.behavior.jumpUrl);
								Intent it = new Intent(
										Intent.ACTION_VIEW, uri);
								activity.startActivity(it);
								return;
							}
							break;
						} else if (action.behavior.type
								.equals("jump_comicreader")) {
							// jump to comic reader
							if (action.behavior.content == null
									|| TextUtils
											.isEmpty(action.behavior.content.resourceId)
									|| payloadBody.resources == null) {
								break;
							}
							for (int k = 0; k < payloadBody.resources.size(); k++) {
								Resource resource = payloadBody.resources
										.get(k);
								if (TextUtils.isEmpty(resource.id)) {
									continue;
								}
								if (resource.id
										.equals(action.behavior.content.resourceId)) {
									// A url without a dot is not opened. For example, url
									// "books/ep1.zip" is cut at its last dot to "books/ep1", and
									// folderBelong becomes "/books/ep1/" when the separator is
									// "/".
									if (!TextUtils.isEmpty(resource.url)
											&& resource.url.contains(".")) {
										String url = resource.url
												.substring(0,
														resource.url
																.lastIndexOf("."));
										// Reader receives an Episode whose path is the payload
										// archive itself, with folderBelong naming the folder
										// inside it. Episode must be a type that putExtra accepts.
										Intent it = new Intent(activity,
												Reader.class);
										Episode ep = new Episode();
										ep.path = payloadFilePath;
										ep.folderBelong = File.separator + url
												+ File.separator;
										it.putExtra("episode", ep);
										activity.startActivity(it);
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
