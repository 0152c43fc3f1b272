package org.belvafen.service.comparison;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EOperation;
import org.eclipse.emf.ecore.EParameter;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.belvafen.bus.core.CorePlugin;
import org.belvafen.model.management.UuidHelper;

/**
 * Holds the inputs and results of the most recent comparison in one shared instance. Each call to
 * compareModels replaces every map, the tree and the path array, so the getters only ever reflect
 * the last call.
 */
public class ModelComparator 
{
	/**
	 * Created eagerly. The private constructor below keeps this the only instance.
	 */
	private static ModelComparator comparison = new ModelComparator();
	
	/**
	 * The type of operation ADDITION
	 */
	public static final String ADDITION = "Addition";
	
	/**
	 * The type of operation DELETION
	 */
	public static final String DELETION = "Deletion";
	
	/**
	 * The type of operation MODIFICATION
	 */
	public static final String MODIFICATION = "Modification";
	
	private EObject oldModel = null;
	private EObject newModel = null;
	private ObjectComparison comparisonObj = new ObjectComparison();
	/**
	 * Keyed by uid. The pass over the old model fills it with elements whose uid is absent from
	 * the new model (deletions).
	 */
	private Map inFirstOnly = new HashMap();
	/**
	 * Keyed by uid. The pass over the new model fills it with elements whose uid is absent from
	 * the old model (additions).
	 */
	private Map inSecondOnly = new HashMap();
	private Map oldMapObjects = new HashMap();
	private Map newMapObjects = new HashMap();
	/**
	 * Uids already reported as a difference. The pass over the old model skips these, so an
	 * element reported from the new model is not reported again from the old one.
	 */
	private Map comparedObjects = new HashMap();
	private Object [] _pathSelected = new Object[2];
	
	private ModelComparator(){}
	
	public static ModelComparator getInstance()
	{
		return  comparison;
	}
	
	/**
	 * This class is used to compare the content of two given models and to find the differences between these both and to present the different objects in a tree.
	 * @param anOldModel : the model supposed to be the old one
	 * @param aNewModel : the model supposed to be the new one
	 * @param pathFile1 : the path to the old model file
	 * @param pathFile2	: the path to the new model file
	 * @return the root element of the objects that are different between the two models.
	 */
	public ObjectComparison compareModels(EObject anOldModel, EObject aNewModel, IPath pathFile1, IPath pathFile2)
	{
		// initialize the different object variables used
		comparisonObj = new ObjectComparison();
		// Fresh containers are created rather than cleared, so maps handed out by the getters for
		// an earlier call keep their earlier content.
		inFirstOnly = new HashMap();
		inSecondOnly = new HashMap();
		oldMapObjects = new HashMap();
		newMapObjects = new HashMap();
		comparedObjects = new HashMap();
		// Index 0 holds the old model's path and index 1 the new model's path.
		_pathSelected  = new Object[]{pathFile1, pathFile2};
		
		//load the models and the differents lists
		oldModel = anOldModel;
		newModel = aNewModel; 
		
		// Both models are indexed by getUid. When two elements yield the same uid, the one visited
		// later by eAllContents replaces the earlier one.
		oldMapObjects = loadMap(oldModel);
		newMapObjects = loadMap(newModel);
		
		/* log the entries of the new map which are also found in the old map */
		Iterator newEntries = newMapObjects.entrySet().iterator();
		while(newEntries.hasNext())
		{
			Object entry = newEntries.next();
			if(oldMapObjects.containsValue(entry))
			{
				CorePlugin.log("Object found in the other table", IStatus.ERROR);
				
			}
		}
		
		// search for the different objects between the two models
		setInFirstModelOnly(comparisonObj, newModel , oldMapObjects);
		// search for the different objects in the second model
		setInSecondModelOnly(comparisonObj, oldModel , newMapObjects);
		return getModelComparison();
	}
	
	/**
	 * This methods allows to give the Id of the current object a unique identifiant.
	 * @param anObject the object 
	 * @return the Id of the current object
	 */
	public String getUid(EObject anObject)
	{
		UuidHelper uidHelper = new UuidHelper();
		String result = new String();
		if(anObject instanceof EModelElement)
		{
			String uuid = uidHelper.getUUID((EModelElement)anObject);
			if(uuid == null)
				result = "";
			else
				result = uuid;
		}
		
		if(result.compareTo("") == 0)
		{
			if(result ==null || result.compareTo("") == 0 )
			{
				URI myUri = EcoreUtil.getURI(anObject);
				// The returned key is the URI fragment itself, for example "//A".
				if(myUri.hasFragment())
				{
					result = myUri.fragment();
				}
			}
		}		
		return result;
	}
	
	/**
	 * This method allows to load all the elements in a Map in order to have the retrieve the differents elements by their Id.
	 * @param aModel the model to load in the Map
	 */
	private Map loadMap(EObject aModel)
	{
		Map mapObjects = new HashMap();
		// eAllContents walks every descendant but not aModel itself, so the root objects passed to
		// compareModels are never indexed or compared.
		Iterator it = aModel.eAllContents();
		while(it.hasNext())
		{
			EObject aChild = (EObject)it.next();
			String uid = getUid(aChild);
			// build the MAP of loaded Elements
			mapObjects.put(uid, aChild);
		}
		CorePlugin.log("Number of Elements in the loaded model : " + mapObjects.size(), IStatus.INFO);
		return mapObjects;
	}
	
	/**
	 * This method look for all the objects which are in both model (old and new) which are different one in the other and add them to the ObjectComparison tree
	 * The search is made on the first model.
	 * @param compObj : the tree which presents the different objects between the two models.
	 * @param secondModel : the model we search the objects in.
	 * @param firstMapModel : the hashMap loaded with the objects of the first model. A comparison with the second model is made.
	 */
	private void setInFirstModelOnly(ObjectComparison compObj, EObject secondModel, Map firstMapModel)
	{
		// Walks the model passed as secondModel, which compareModels supplies as the new model.
		// Each uid is looked up in firstMapModel, the old model's map.
		Iterator it = secondModel.eAllContents();
		while(it.hasNext())
		{
			EObject aChild = (EObject)it.next();
			String uid = getUid(aChild);
			
			// search for all the elements in the model
			if(uid != null)
			{
				if(uid.compareTo("NullId") != 0)
				{
					// the object do not exists in the other model
					if(!firstMapModel.containsKey(uid))
					{
						// Origin false marks a node taken from the new model. inSecondOnly
						// receives the same element under its uid.
						ObjectComparison newObj = new ObjectComparison(aChild, false, ModelComparator.ADDITION);				
						compObj.setSons(newObj);
						comparedObjects.put(getUid(aChild), aChild);
						inSecondOnly.put(getUid(aChild),aChild);
					}	
					// the object exists in the other model
					else	
					{
						// we look if he is at the same place in the two models
						EObject equalsObject = (EObject)firstMapModel.get(uid);
						boolean notTrouve = true;
						// we look if the name of the eClass is the same
						notTrouve = compareElements(aChild,equalsObject);
						// A false result from compareElements means a difference was found, and
						// only then is a MODIFICATION node added.
						if(notTrouve == false)
						{
							ObjectComparison newObj = new ObjectComparison(aChild, false, ModelComparator.MODIFICATION);				
							compObj.setSons(newObj);
							comparedObjects.put(getUid(aChild), aChild);
						}
					}
					
				}
			}
		}
		
	}
	
	/**
	 * This method compare two attributes identified by their eAttribute featuers.
	 * This method is used to compare the EAttributes of two different objects.
	 * It is used in the method of compare the EClasses.
	 * @param aChild : the first object holding the attribute.
	 * @param aChildAtt : the attribute of the first object.
	 * @param equalsObject : the second object holding the attribute.
	 * @param equalsAtt : the attribute of the second object.
	 * @return true if the two object located in the same place into their models are the same, false if they are different
	 */
	private boolean compareAnAttribute(EObject aChild, EAttribute aChildAtt, EObject equalsObject, EAttribute equalsAtt)
	{
		// Returns true (no difference) when either attribute is null, when both values are null,
		// or when their toString texts are equal. Returns false when exactly one value is null or
		// the texts differ.
		boolean notTrouve = true;
		
		if(aChildAtt != null && equalsAtt != null)
		{
			try
			{
				// eGet with resolve true resolves proxies before comparing. An exception thrown
				// here is caught below and leaves the result true.
				Object fromValue = aChild.eGet(aChildAtt, true);
				Object destValue = equalsObject.eGet(equalsAtt, true);
				
				if(fromValue != null && destValue != null)
				{
					// Values are compared as text, so values of different types with the same
					// text, such as Integer 1 and String "1", count as equal.
					if(fromValue.toString().compareTo(destValue.toString()) != 0)
					{
						notTrouve = !notTrouve;													
					}
				}
				else if((fromValue != null && destValue == null) | (fromValue == null && destValue != null))
				{
					notTrouve = !notTrouve;
				}
				
			}
			catch(Exception e)
			{
				
			}
		}
		return notTrouve;
	}
	
	/**
	 * This method compare the attributes of two objects.
	 * This method is only used in the method of comparing the eClasses. 
	 * @param aChild : the object to compare with
	 * @param equalsObject : the object supposed to be the same but which is not in the same model.
	 * @return true if the two object located in the same place into their models are the same, false if they are different
	 */
	private boolean compareAttributes(EObject aChild, EObject equalsObject)
	{
		// Attributes come from each object's eClass through getEAllAttributes, inherited ones
		// included. They are matched by the EAttribute object itself, so two objects match
		// attribute by attribute only when their classes share those meta-objects. Either argument
		// being null returns false.
		boolean notTrouve = true;
		if(aChild != null && equalsObject != null)
		{
			Map featuresMap = new HashMap();
			// build the Map of the equal object
			EList features = equalsObject.eClass().getEAllAttributes();
			Iterator itFeatures = features.iterator();
			while(itFeatures.hasNext())
			{
				EAttribute aFeature = (EAttribute)itFeatures.next();
				featuresMap.put(aFeature, aFeature);	
			}
			EList attDescription = aChild.eClass().getEAllAttributes();
			// A differing attribute count returns false without examining any value, because the
			// loop below tests notTrouve.
			if(attDescription.size() != featuresMap.size())
			{
				notTrouve = !notTrouve;
			}
			Iterator it = attDescription.iterator();
			while(it.hasNext() && notTrouve)
			{
				EAttribute currentObj = (EAttribute)it.next();
				// if the current object is not null
				if(currentObj != null)
				{
					// if the other object has the same attribute
					if(featuresMap.get(currentObj) != null)
					{
						notTrouve = compareAnAttribute(aChild, currentObj, equalsObject, (EAttribute)featuresMap.get(currentObj));
						//then we have to verify the annotations of the current object
						if(notTrouve)
						{
							notTrouve = compareAnnotations(currentObj, (EAttribute)featuresMap.get(currentObj));
						}
					}
					// if the other object do not have the same attribute
					else
					{
						// this two objects must be in the same place in the model
						notTrouve = !notTrouve;
					}
				}
				else
				{
					// if the object found in the map is not null 
					if(featuresMap.get(getUid(currentObj)) != null)
					{
						notTrouve = !notTrouve;
					}
				}
			}
		}
		else
		{
			// one of the objects is null
			notTrouve = !notTrouve;
		}
		return notTrouve;
	}
	
	private boolean compareEStringtoMapEntry(EObject aChild, EObject equalsObject)
	{
		// Returns false when either argument is null or not an EAnnotation, when the detail maps
		// differ in size, or when a key of aChild's details is missing from equalsObject's
		// details or holds another value there.
		boolean notTrouve = true;
		if(aChild != null && equalsObject != null)
		{
				if((aChild instanceof EAnnotation) &&  (equalsObject instanceof EAnnotation) )
				{
					EMap featuresMap = ((EAnnotation)equalsObject).getDetails();
					EMap attDescription =((EAnnotation)aChild).getDetails();
					
					Iterator it = attDescription.keySet().iterator();
					if(attDescription.size() != featuresMap.size())
					{
						notTrouve = !notTrouve;
					}
					
					while(it.hasNext() && notTrouve)
					{
						String key = (String) it.next();
						
						if(featuresMap.containsKey(key))
						{
							if(!Objects.equals(featuresMap.get(key), attDescription.get(key)))
							{
								notTrouve = !notTrouve;
							}
						}
						else
						{
							notTrouve = !notTrouve;
						}
					}
				}
				else
				{
					notTrouve = !notTrouve;
				}
		}
		else
		{
			notTrouve = !notTrouve;
		}
		return notTrouve;
	}
	
	/**
	 * This method compare two annotations
	 * This method is used in the different methods to compare the eClasses and so on
	 * @param aChild : the object cantaining the annotation to compare
	 * @param equalsObject : the object supposed to be at the same place in the other model
	 * @return true if the two object located in the same place into their models are the same, false if they are different
	 */
	private boolean compareAnnotations(EObject aChild, EObject equalsObject)
	{
		// Unlike the other compare methods, this one returns true when either argument is null or
		// not an EModelElement. Annotations are matched by source. When several annotations share
		// a source, the map keeps the last one in equalsObject's list.
		boolean notTrouve = true;
		
		if(aChild != null && equalsObject != null)
		{
			if(aChild instanceof EModelElement && equalsObject instanceof EModelElement )
			{
				Map featuresMap = new HashMap();
				// build the map of the annotations of the other object
				EList features = ((EModelElement)equalsObject).getEAnnotations();
				Iterator itFeatures = features.iterator();
				while(itFeatures.hasNext())
				{
					EAnnotation aFeature = (EAnnotation)itFeatures.next();
					featuresMap.put(aFeature.getSource(),aFeature);	
				}
				EList attDescription = ((EModelElement)aChild).getEAnnotations();
				// Differing annotation counts return false before any pairing is attempted.
				if(attDescription.size() != features.size())
				{
					notTrouve = !notTrouve;
				}
				Iterator it = attDescription.iterator();
				while(it.hasNext() && notTrouve)
				{
					EAnnotation currentObj = (EAnnotation)it.next();
					
					if(currentObj != null )
					{
						if(featuresMap.get(currentObj.getSource()) != null )
						{
							if(currentObj.getSource()
										.compareTo(
												((EAnnotation)(featuresMap.get(currentObj.getSource()))).getSource())!=0)
							{
								notTrouve = !notTrouve;
								
							}
						
						// The two objects are at the same place in the two models, we have now to verify the attributes of the both objects.
							if(notTrouve)
							{
								// An EAnnotation is not an EReference, so this call goes through
								// the general branch of compareReferences, which covers class
								// references and cross-references.
								notTrouve = compareReferences(currentObj, ((EAnnotation)(featuresMap.get(currentObj.getSource()))));
							}
							
						}
					
						// if an object do not exists in an other part of the model
						else
						{
							notTrouve = !notTrouve;
						}
						
						if(notTrouve)
						{
							notTrouve = compareEStringtoMapEntry(currentObj, ((EAnnotation)(featuresMap.get(currentObj.getSource()))));
						}
					}
					else
					{
						if((featuresMap.get(currentObj.getSource())) != null)
						{
							notTrouve = !notTrouve;
							
						}
						else if((currentObj == null && (featuresMap.get(currentObj.getSource())) != null)| currentObj != null && (featuresMap.get(currentObj.getSource()) == null))
						{
							notTrouve = !notTrouve;	
						}
					}
				}
			}
			
		}
		return notTrouve;
	}
	
	
	/**
	 * This method compare two eClasses and check in the same time their attributes, methods, annotations, parameters and references.
	 * @param aChild : the eClass to compare
	 * @param equalsObject : the object which supposed to be at the same place in the other model
	 * @return true if the two object located in the same place into their models are the same, false if they are different
	 */
	private boolean compareEClass(EObject aChild, EObject equalsObject)
	{
		// Runs the checks in the order attributes, references, annotations, operations, each only
		// when all earlier ones found no difference. Both arguments null counts as equal. Exactly
		// one null argument, or differing uids, counts as different.
		boolean notTrouve = true;
		if(aChild != null && equalsObject != null)
		{
			//		compare the ids of the two objects
			if(getUid(aChild).compareTo(getUid(equalsObject)) == 0)
			{
//				 compare the attributes
				if(notTrouve)
				{
					notTrouve = compareAttributes(aChild, equalsObject);
				}
				
				if(notTrouve)
				{
//					compare the references of the two eClass
					notTrouve = compareReferences(aChild, equalsObject);
				}
				if(notTrouve)
				{
					notTrouve = compareAnnotations(aChild, equalsObject);
				}
				if(notTrouve)
				{
					notTrouve = compareMethods(aChild, equalsObject);
				}
			}
			else
			{
				notTrouve = !notTrouve;
			}
		}
		else
		{
//			 one of them is null and the other is not
			if((aChild == null && equalsObject != null) | (aChild != null && equalsObject == null) )
			{
				notTrouve = !notTrouve;
			}
		}
		return notTrouve;
	}
	
	/**
	 * This method used to compare to objects identified as references, in the meta model.
	 * It is used in the methods comparing many kind of objects, eClasses, attributes, parameters and so on
	 * @param aChild : the reference's object
	 * @param equalsObject : the object supposed to be at the same place in the other model
	 * @return true if the two object located in the same place into their models are the same, false if they are different
	 */
	private boolean compareReferences(EObject aChild, EObject equalsObject)
	{
		// Handles two cases. A pair of EReferences is compared by uid and by the uid of their
		// eType. Any other pair is compared through the references their classes declare and
		// through their cross-references.
		boolean notTrouve = true;
		if(aChild != null && equalsObject != null)
		{
			if(aChild instanceof EReference && equalsObject instanceof EReference )
			{
				if(getUid(aChild).compareTo(getUid(equalsObject)) == 0)
				{
//				compare the eType
					EClassifier aChildType = ((EReference)aChild).getEType();
					EClassifier equalsType = ((EReference)equalsObject).getEType();
					if(aChildType != null && equalsType != null)
					{
						//				compare the ids of the types of the two eReferences
						if(getUid(aChildType).compareTo(getUid(equalsType)) != 0)
						{
							notTrouve = !notTrouve;
						}
					}
					else if((aChildType == null && equalsType != null) | (aChildType != null && equalsType == null))
					{
						notTrouve = !notTrouve;
					}
				}
				else
				{
					notTrouve = !notTrouve;
				}
				
			}
			else
			{
//			compare all the references of the current eClass
					// get the references of the current EClass 
	
					EList refChildList = aChild.eClass().getEReferences();
					// getEReferences lists only references declared directly on the class, not
					// inherited ones. This differs from the getEAllAttributes and
					// getEAllOperations calls used elsewhere.
					EList refEqualsList = equalsObject.eClass().getEReferences();
					
					Map refEqualsMap = new HashMap();
					
					// build the map of the references of the other model
					Iterator it = refEqualsList.iterator();
					while(it.hasNext())
					{
						EReference aRefEquals = (EReference)it.next();
						refEqualsMap.put(aRefEquals, aRefEquals);
					}
					// Differing reference counts return false, and the loop below then does not
					// run because it requires notTrouve to be true.
					if(refChildList.size() != refEqualsList.size())
					{
						notTrouve = !notTrouve;
					}
					Iterator itRefChild = refChildList.iterator();
					while(itRefChild.hasNext() && notTrouve == true)
					{
						EReference refChild = (EReference)itRefChild.next();
						//if this reference exists in the other model
						if(refChild != null && refEqualsMap.containsKey(refChild))
						{
//							get the values of the current feature for the both model				
							EReference equalsReference = (EReference)refEqualsMap.get(refChild); 
							
							if(notTrouve)
							{
								// Cross-referenced elements are matched by uid against a map of
								// equalsObject's cross-references.
								Object valChild = aChild.eCrossReferences();
								Object valEquals = equalsObject.eCrossReferences();
								
								if(valChild instanceof EList && valEquals instanceof EList)
								{
									EList valListChild = (EList)valChild;
									EList valListEquals = (EList)valEquals;
									Map refMap = new HashMap();
									if(valListChild.size() != valListEquals.size())
									{
										notTrouve = !notTrouve;									
									}
									Iterator itEquals = valListEquals.iterator();
									while(itEquals.hasNext())
									{
										EObject anObject = (EObject)itEquals.next();
										refMap.put(getUid(anObject),anObject);
									}
									Iterator itChild = valListChild.iterator();
									while(itChild.hasNext())
									{
										EObject aRefChild = (EObject)itChild.next();
										if(refMap.containsKey(getUid(aRefChild)))
										{
											EObject aRefEquals = (EObject)refMap.get(getUid(aRefChild)); 
											if(aRefChild != null && aRefEquals != null)
											{
												if(getUid(aRefChild).compareTo(getUid(aRefEquals)) != 0)
												{
													notTrouve = !notTrouve;	
												
												}
											}
											else if((aRefChild == null && aRefEquals != null) | (aRefChild != null & aRefEquals == null))
											{
												notTrouve = !notTrouve;	
											}
										}
										else
										{
											notTrouve = !notTrouve;
											refMap.get(getUid(aRefChild));
										}
									}
								}
								else if(valChild != null && valEquals != null)
								{
									if(getUid((EObject)valChild).compareTo(getUid((EObject)valEquals)) != 0)
									{
										notTrouve = !notTrouve;									
									}
								}
								else if((valChild == null && valEquals != null) | (valChild != null & valEquals == null))
								{
									notTrouve = !notTrouve;
								}
							}
							//	then we have to verify the annotations of the current reference
							if(notTrouve)
							{
								notTrouve = compareAnnotations(refChild, equalsReference);
							}
						}
						// if this reference do not exists in the other model
						else
						{
							notTrouve = !notTrouve;
						}
					}
				}
			}
		
		else
		{
//			 one of the objects is null and the other is not
			if((aChild == null && equalsObject != null) | (aChild != null & equalsObject == null) )
			{
			
				notTrouve = !notTrouve;
			}
		}
		return notTrouve;
	}
	
	/**
	 * This method is used to compare two objects which are parameters
	 * @param aChild : the parameter who need to be compared
	 * @param equalsObject : the element supposed to be at the same place in the other model
	 */
	private boolean compareParameters(EObject aChild, EObject equalsObject)
	{
		// Only a pair of EOperations is examined. Any other non-null pair counts as equal, while
		// exactly one null argument counts as different. The parameter counts must be equal.
		boolean notTrouve = true;
//		chek the parameters
		if(aChild != null && equalsObject != null)
		{
			if(aChild instanceof EOperation && equalsObject instanceof EOperation)
			{
				// compare the attributes of the current methods
				EOperation currentObj = (EOperation)aChild;
				EOperation equalsObj = (EOperation)equalsObject;
				//compare the eParameters of the current operations with the ParametersList of the current operation of the other model
				EList paramsCurrentObj = currentObj.getEParameters();
				Map paramsEquals = new HashMap();
				Iterator it = equalsObj.getEParameters().iterator();
				while(it.hasNext())
				{
					EParameter aParam = (EParameter)it.next();
					paramsEquals.put(aParam, aParam);
				}
				if(paramsCurrentObj.size() != paramsEquals.size())
				{
					notTrouve = !notTrouve;
				}
				//compare the attributes of the parameter
				Iterator itParams = paramsCurrentObj.iterator();
				while(itParams.hasNext() && notTrouve)
				{
					EParameter aParam = (EParameter)itParams.next();
					if(paramsEquals.containsKey(aParam))
					{
						notTrouve = compareAttributes(aParam,(EParameter)paramsEquals.get(aParam));		
						// compare the annotations of the parameter
						if(notTrouve)
						{
							notTrouve = compareAnnotations(aParam,(EParameter)paramsEquals.get(aParam));		
						}
					}
				}
				
			}
		}
		else
		{
//			 one of the two objects is null and the other is not
			if((aChild == null & equalsObject != null)|(aChild != null & equalsObject == null))
			{
				notTrouve = !notTrouve;
			}
		}
		return notTrouve;
	}
	
	/**
	 * This method used to compare two methods
	 * @param aChild : the method who need to be compared
	 * @param equalsObject : the element supposed to be at the same place in the other model
	 */
	private boolean compareMethods(EObject aChild, EObject equalsObject)
	{
		// Operations come from each object's eClass through getEAllOperations, inherited ones
		// included, and are matched by uid. Differing counts return false before any pairing.
		boolean notTrouve = true;
		if(aChild != null && equalsObject != null)
		{
		
			Map featuresMap = new HashMap();
			// build the Map of the equal object
			EList features = equalsObject.eClass().getEAllOperations();
			Iterator itFeatures = features.iterator();
			while(itFeatures.hasNext())
			{
				EOperation aFeature = (EOperation)itFeatures.next();
				featuresMap.put(getUid(aFeature), aFeature);	
			}
			EList attDescription = aChild.eClass().getEAllOperations();
			Iterator it = attDescription.iterator();
			if(attDescription.size() != features.size())
			{
				notTrouve = !notTrouve;
			}
			while(it.hasNext() && notTrouve)
			{
				EOperation currentObj = (EOperation)it.next();
				// if this object exists in the other model at the same place 
				if(featuresMap.containsKey(getUid(currentObj)))
				{
					EOperation method = (EOperation)featuresMap.get(getUid(currentObj));
					// if the methods found in both model are at the same emplacement and exists
					if(method != null && currentObj != null)
					{
						// A matched pair must agree first on attributes, then on parameters, then
						// on annotations.
						notTrouve = compareAttributes(currentObj,method);
						if(notTrouve)
						{
							notTrouve = compareParameters(currentObj, method);
						}
						
						// if the methods are the same, it remains to check the annotations of both methods
						if(notTrouve)
						{
							notTrouve = compareAnnotations(currentObj, method);
						}
					}
					//at least one of the two objects is null or is not present in its model 
					else
					{
						if((method == null && currentObj != null) | (method != null & currentObj == null))
						{
							notTrouve = !notTrouve;
						}
					}
				}
			}
		}
		else
		{
//			 one of the two objects is null and the other is not
			if((aChild == null & equalsObject != null) | (aChild != null & equalsObject == null) )
			{
				notTrouve = !notTrouve;
			}
		}			
		return notTrouve;
	}
	
	/**
	 * This method look for all the objects which are in the second model which are different or which don't exists in the first model and add them to the ObjectComparison tree
	 *   The search is made on the second model.
	 * @param compObj : the tree which presents the different objects between the two models.
	 * @param firstModel : the main model we search the objects in.
	 * @param secondMapModel : the hashMap loaded with the objects of the second model. A comparison with the first model is made.
	 */
	private void setInSecondModelOnly(ObjectComparison compObj, EObject firstModel, Map secondMapModel)
	{
		// Walks the old model and looks up each uid in secondMapModel, the new model's map.
		// Elements already reported by the first pass are skipped.
		Iterator it = firstModel.eAllContents();
		while(it.hasNext())
		{
			EObject aChild = (EObject)it.next();
			String uid = getUid(aChild);
			
			Object alreadyDone = comparedObjects.get(getUid(aChild));
			if(alreadyDone == null)
			{
				
				if(uid != null)
				{
					if(uid.compareTo("NullId") != 0)
					{
						// the object do not exists in the other model
						if(!secondMapModel.containsKey(uid))
						{
							// Recorded in inFirstOnly. Origin true marks nodes taken from the old
							// model.
							inFirstOnly.put(getUid(aChild),aChild);
							ObjectComparison newObj;
							if(comparedObjects.get(getUid(aChild)) == null)
							{
								newObj = new ObjectComparison(aChild, true, ModelComparator.DELETION);				
								compObj.setSons(newObj);
								comparedObjects.put(getUid(aChild), aChild);
							}
						}
						// the object exists in the other model
						else
						{
							// look if he is at the same place or no
							EObject equalsObject = (EObject)secondMapModel.get(uid);
							boolean notTrouve = true;
							
							// compare the eClass of the two given objects
							notTrouve = compareElements(aChild,equalsObject);
							
							if(notTrouve == false)
							{
								ObjectComparison newObj;
								newObj = new ObjectComparison(aChild, true, ModelComparator.MODIFICATION);				
								compObj.setSons(newObj);
								comparedObjects.put(getUid(aChild), aChild);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Compares two elements (Ecore objects). It resolves the differences between the metamodels of there is one
	 * @param anObject the first element
	 * @param equalsObject the second element
	 * @return
	 * true if the two objects situated in the same place into their models are the same
	 * false if they are different
	 */
	private boolean compareElements(EObject anObject, EObject equalsObject)
	{
		// Returns the verdict of compareEClass, or false for elements of different metaclasses.
		// True means no difference was found; false means the element is reported as modified.
		boolean notTrouve = true;
		//we compare the eClass of the two objects
		// they must be same type
		if((anObject.eClass().getName().compareTo(equalsObject.eClass().getName()) == 0))
		{
			//they must have the same attributes and so on...
			notTrouve = compareEClass(anObject,equalsObject);
		}
		else
		{
			notTrouve = !notTrouve;
		}
		return notTrouve;

	}
	/**
	 * The first model to compare
	 * @return the first EObject being compare
	 */
	public EObject getFirstModel()
	{
		return oldModel;
	}
	
	/**
	 * The last model to compare
	 * @return the second EObject being compare
	 */
	public EObject getSecondModel()
	{
		return newModel;
	}
	
	/**
	 * The hashmap corresponding to the first resource (given by oldMapObjects)
	 * @return the first model loaded
	 */
	public Map getOldMapObjects()
	{
		// Returns the live map, not a copy. Changes made by a caller remain visible through this
		// getter until the next compareModels replaces the map.
		return oldMapObjects;
	}
	
	/**
	 * The hashmap corresponding to the last resource (given by newMapObjects)
	 * @return the second model loaded
	 */
	public Map getNewMapObjects()
	{
		return newMapObjects;
	}
	
	/**
	 * A Map which contains Elements found in operation Deletion only
	 * @return thel list of elements
	 */
	public Map getInFirstOnly()
	{
		return inFirstOnly;
	}
	
	/**
	 * A Map which contains Elements found in operation ADDITION only
	 * @return thel list of elements into hashmap where keys are the ids of the added objects
	 */
	public Map getInSecondOnly()
	{
		return inSecondOnly;
	}
	
	/**
	 * The Object Comparison
	 * @return the objectComparison
	 */
	public ObjectComparison getModelComparison()
	{
		return comparisonObj;
	}
	
	/**
	 * The array which contain the path of the two models
	 * @return the pathSelected
	 */
	public Object [] getPathSelected()
	{
		return _pathSelected;
	}
}
