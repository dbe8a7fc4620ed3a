package com.zentedor.ape.collections;

import java.util.ArrayList;
import java.util.List;

/**
* Classe pour le traitement des collections de donnees 
*
*
*/
public class APCollections
{
	/**
	 * Retourne un tableau de 3 listes :
	 * <ol>
	 * <li>Les données présentes dans current mais absentes dans news</li>
	 * <li>Les données présentes dans current et présentes dans news</li>
	 * <li>Les données présentes dans news mais absentes dans current</li>
	 * </ol>
	 * Les cas d'intersection doivent être définies par l'élément lui même.
	 * Il suffit de redéfinir equals.
	 * 
	 * @param current Liste courante
	 * @param news	Nouvelle liste
	 * 
	 * @return Tableau de 3 listes contenant les différentes intersection
	 * 
	 */
	public static <T> List<T>[] intersect(List<T> current, List<T> news) 
	{		
		// Example: current [a, b, c] and news [b, c, d] give [a], [b, c], [d]. With duplicates,
		// current [a, a] and news [a] give [], [a, a], [], because each match removes one copy.
		@SuppressWarnings("unchecked")
		List<T>[] intersect = new List[3];
		for(int i =0; i< intersect.length; i++) intersect[i]= new ArrayList<T>();
		intersect[0].addAll(current);
		intersect[2].addAll(news);
		
		//Parcours pour comparaison
   		for(T element1: current) 
   		{
   			for(T element2: news) 
   			{
   				// current must not hold null, since equals is called on its elements.
   				if(element1.equals(element2)) 
   				{
   					intersect[0].remove(element1);
   					intersect[1].add(element1);
   					intersect[2].remove(element1);
   					break;
   				}
   			}
   		}
    	
    	return intersect;
	}

}
