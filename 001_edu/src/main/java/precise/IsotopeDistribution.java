/*
 * Predicts the isotope peaks of a molecule as mass and abundance pairs. It treats each element's
 * isotope list as a probability distribution and convolves those distributions once per atom. It
 * can also estimate an element composition from a single monoisotopic mass. A static initializer
 * fills two shared lookup maps: symbol to mass, and element symbol to isotope array. It then
 * derives the mass-to-composition scale factor from the first map. calculateIsotopePeaks raises
 * each element's pattern to its atom count by repeated squaring through convolve, trims weak edge
 * peaks with the instance threshold via removeBelowAtEnds after every product, and finishes with
 * removeBelow at a fixed cutoff.
 */
package precise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The lookup tables belong to the class and are filled once when it loads, so instances with
 * different thresholds all share them; the threshold is the only per-instance state.
 */
public class IsotopeDistribution
{
   /**
    * Mass of a proton, in the same mass unit as every table entry below, where carbon-12 is
    * exactly 12.
    */
   public static final double PROTON = 1.00727647;
   /**
    * Mass gap between carbon-13 and carbon-12; it matches the difference of the two carbon entries
    * in isotopeTable (13.0033554 minus 12.0) to within about 1e-6.
    */
   public static final double C13_DIFF = 1.0033548378;

   //tables of element masses and isotope peaks
   private final static Map<String, Double> elementMasses = new HashMap<String, Double>();
   /**
    * Per-element isotope lists, each ordered by increasing mass. convolve pairs peaks by list
    * position, so this order decides which isotopes land in the same output peak. Only keys
    * present here can appear in a formula passed to calculateIsotopePeaks.
    */
   private final static Map<String, IsotopePeak[]> isotopeTable = new HashMap<String, IsotopePeak[]>();
   /**
    * Reciprocal of the mass of one averaged unit of about 4.9384 C, 7.7583 H, 1.3577 N, 1.4773 O
    * and 0.0417 S atoms. That unit weighs about 111.054, so massScale is about 0.0090046. It is
    * assigned at the end of the static block because it reads elementMasses, which must already be
    * filled.
    */
   private final static double massScale; //factor to convert mass to number of atoms
   
   //defines the threshold below which disregard a peak in a polynomial
   private final double threshold;
   
   /**
    * Constructs an object to calculate the isotope distribution given a molecular formula or mass.
    * @param threshold represents the minimum height of a peak to be included in the isotope distribution. This is an
    * important parameter because it prevents the number of calculated peaks from growing too large for calculations such as glycan
    * formulas with high polymerizationDegree.
    */
   public IsotopeDistribution(final double threshold)
   {
      // No range check is made. A threshold of 0 trims only zero-abundance peaks at the list ends.
      // A threshold at or above every abundance of some product trims that product to nothing,
      // which makes calculateIsotopePeaks return an empty list.
      this.threshold = threshold;
   }

   /**
    * Estimates a C, H, N, O and S composition whose monoisotopic mass is close to monoMass, by
    * scaling fixed per-unit atom ratios. The heavy-atom counts are each rounded on their own, and
    * hydrogen then takes up the remaining mass.
    */
   public Map<String, Integer> getElementMapFromMonoMass(final double monoMass)
   {
      // monoMass * massScale is the number of averaged units. For 1000.0 that is about 9.0046,
      // giving C = round(44.468) = 44, N = round(12.226) = 12, O = round(13.303) = 13 and S =
      // round(0.376) = 0.
      final int c = (int)Math.round(monoMass * massScale * 4.9384);
      final int n = (int)Math.round(monoMass * massScale * 1.3577);
      final int o = (int)Math.round(monoMass * massScale * 1.4773);
      final int s = (int)Math.round(monoMass * massScale * 0.0417);
      // Hydrogen is not scaled from its 7.7583 ratio but solved from the mass left after the other
      // atoms, so it absorbs their rounding error. For 1000.0 the remainder is 1000 - 528 -
      // 168.0369 - 207.9339 = 96.0292, and dividing by 1.0078246 gives 95.28, so H = 95 and the
      // result is C44 H95 N12 O13. A remainder below about half a hydrogen mass, or a negative
      // one, gives h <= 0.
      final int h = (int)Math.round((monoMass - c * elementMasses.get("C") - n*elementMasses.get("N") - o*elementMasses.get("O") - s*elementMasses.get("S")) / elementMasses.get("H"));
      
      // Only positive counts are stored, so zero or negative results leave the element out
      // entirely, and a mass of 0 returns an empty map.
      final Map<String, Integer> elementMap = new HashMap<String, Integer>();
      if (c > 0)
         elementMap.put("C", c);
      if (n > 0)
         elementMap.put("N", n);
      if (o > 0)
         elementMap.put("O", o);
      if (s > 0)
         elementMap.put("S", s);
      if (h > 0)
         elementMap.put("H", h);
      
      return elementMap;
   }
   
   /**
    * Calculates the isotope distribution for the given molecular formula, given as a map from element symbol
    * to the number of atoms of that element; e.g. H -> 2, O -> 1 is water.
    * @param formulaMap the element counts of the formula
    * @return the isotope peaks of the formula
    */
   public List<IsotopePeak> calculateIsotopePeaks(final Map<String, Integer> formulaMap)
   {
      //define output
      List<IsotopePeak> rval = new ArrayList<IsotopePeak>();
      // A single peak of mass 0 and abundance 1 is the identity for convolve: convolving it with
      // any list returns that list's peaks unchanged. The loop can therefore multiply into rval
      // from the first element on, and an empty formulaMap returns just this peak.
      rval.add(new IsotopePeak(0, 1));
      
      //iterate through elements in formula
      for (String element : formulaMap.keySet())
      {
         //get and fill in powers of subpatterns
         final List<List<IsotopePeak>> subpatterns = new ArrayList<List<IsotopePeak>>();
         // Slot 0 holds the element's own pattern, and slot k, filled on demand, holds that
         // pattern convolved up to 2^k copies. Slot 0 is backed by the shared static array, so it
         // must never be trimmed or modified; here it is only read by convolve. A symbol with no
         // isotopeTable entry, such as the group names in elementMasses, passes a null array to
         // Arrays.asList and throws NullPointerException.
         subpatterns.add(Arrays.asList(isotopeTable.get(element)));
         
         // Binary exponentiation over the atom count: bit i of n selects slot i, so n atoms cost
         // about log2(n) squarings plus one convolution per set bit. For n = 5 (binary 101), i = 0
         // multiplies rval by the pattern, i = 1 builds the square, and i = 2 builds the fourth
         // power and multiplies it in, giving the fifth power. A count of 0 or below skips the
         // loop, so that element adds nothing.
         int n = formulaMap.get(element);
         int i;
         for (i = 0; n > 0; i++) {
            // Each new slot squares the previous one, so slots must be built in order. Since i
            // advances by one per bit, i equals the list size exactly when the next power is first
            // needed.
            if (i == subpatterns.size())
            {
               // Squaring the 2^(i-1) pattern gives the 2^i pattern. For example, carbon squared
               // gives 24.0 at 0.97798, 25.00336 at 0.021895 and 26.00671 at 0.000123.
               final List<IsotopePeak> previous = subpatterns.get(i - 1);
               final List<IsotopePeak> sp = convolve(previous, previous);
               
               //remove small peaks
               removeBelowAtEnds(sp, threshold);
               
               //add the new polynomial to the list
               subpatterns.add(sp);
            }
            // A set low bit means the current power is part of the count, so it is folded into the
            // running product. Trimming right after keeps rval from growing by the full length of
            // every factor it absorbs.
            if ((n & 1) != 0)
            {
               rval = convolve(rval, subpatterns.get(i));
               removeBelowAtEnds(rval, threshold);
            }
            // Shifting drops the bit just used. n only decreases, so the loop makes one pass per
            // significant bit of the original count.
            n >>= 1;
         }
      }
      
      // A final fixed cutoff of 1e-6, independent of threshold, removes weak peaks anywhere in the
      // list, including interior ones and the mass -1, zero-abundance slots from convolve.
      // Removing interior peaks is allowed here because no further convolution follows. Abundances
      // are not rescaled afterwards, so they may sum to slightly less than 1.
      removeBelow(rval, 1.0e-6);
      
      return rval;
   }
   
   /**
    * Computes the convolution (in the probability sense) between the two lists of peaks, and returns the peaks
    * of this convolution.
    * @param pe1, the first list of peaks
    * @param pe2, the second list of peaks
    * @return the peaks of the resulting convolution
    */
   private static List<IsotopePeak> convolve(final List<IsotopePeak> pe1, final List<IsotopePeak> pe2)
   {
      // Output slot i gathers every pair of input positions j and i - j, so positions behave like
      // polynomial exponents and the result has l1 + l2 - 1 slots. Each peak carries its own mass,
      // so a position by itself says nothing about mass.
      final List<IsotopePeak> out = new ArrayList<IsotopePeak>();
      
      int i, j;
      final int l1 = pe1.size();
      final int l2 = pe2.size();
      
      // An empty input gives an empty output. Once rval or a power is trimmed to nothing, every
      // later product in calculateIsotopePeaks is empty too.
      if (l1 == 0 || l2 == 0)
         return out;
      
      // For example, a 2-peak and a 3-peak list give 4 slots, and the identity list of length 1
      // gives back exactly l2 slots.
      for (i = 0; i < l1 + l2 - 1; i++)
      {
         // p sums the abundances of the pairs in this slot, and p_m sums abundance times combined
         // mass, so p_m / p is their abundance-weighted mean mass.
         double p = 0.0;
         double p_m = 0.0;
         
         // These bounds keep both j and i - j in range. For example, with l1 = 3 and l2 = 2, slot
         // 2 runs j from 1 to 2 and sums the pairs (1,1) and (2,0).
         final int jstart = Math.max(0, i - l2 + 1);
         final int jstop = Math.min(l1 - 1, i);
         
         for (j = jstart; j <= jstop; j += 1)
         {
            // Each pair contributes the product of its abundances at the sum of its masses, as for
            // two independent atoms.
            final double p_c = pe1.get(j).abundance * pe2.get(i - j).abundance;
            final double p_m_c = pe1.get(j).mass + pe2.get(i - j).mass;
            p += p_c;
            p_m += p_c * p_m_c;
         }
         
         //add abundance-weighted mass to output (-1 if no peak!)
         out.add(p == 0.0 ? new IsotopePeak(-1, p) : new IsotopePeak(p_m / p, p));
      }
      
      // Carbon [12.0 at 0.98893, 13.0033554 at 0.01107] convolved with nitrogen [14.0030732 at
      // 0.996337, 15.0001088 at 0.003663] gives slot 1 from masses 27.00011 (0.0036225) and
      // 27.00643 (0.0110295). That slot has abundance 0.014652 at a mean mass of about 27.00487. A
      // slot whose pairs all have zero abundance gets mass -1 and abundance 0 instead.
      return out;
   }
   
   /**
    * Removes every peak whose abundance is at most val, wherever it sits; a value exactly equal to
    * val is removed too.
    */
   private static void removeBelow(final List<IsotopePeak> pks, final double val)
   {
      // Matches are collected first because removing from an ArrayList while a for-each iterates
      // over it throws ConcurrentModificationException.
      final List<IsotopePeak> toRemove = new LinkedList<IsotopePeak>();
      for (final IsotopePeak pk : pks)
         if (pk.abundance <= val)
            toRemove.add(pk);
      
      // IsotopePeak keeps Object's identity equals, so removeAll drops exactly the collected
      // objects, even if another peak holds equal numbers.
      pks.removeAll(toRemove);
   }

   /**
    * Removes small peaks only from both ends of the list, so each remaining peak keeps its place
    * relative to the others for the next convolution.
    */
   private static void removeBelowAtEnds(final List<IsotopePeak> pks, final double val)
   {
      // Both loops stop once the list is empty, which happens when every peak is at or below val.
      // Removing from the tail of the ArrayList that convolve returns is cheap.
      while (!pks.isEmpty() && pks.get(pks.size() - 1).abundance <= val)
         pks.remove(pks.size() - 1);
      // Each removal at index 0 shifts the remaining peaks down one place. This keeps the kept
      // peaks in their relative order, so the next convolution still pairs them the same way.
      while (!pks.isEmpty() && pks.get(0).abundance <= val)
         pks.remove(0);
   }

   
   /**
    * Static initializers run in textual order, so the two map initializers above have already run
    * when this block fills them. massScale must be computed last because it reads the finished
    * element masses.
    */
   static
   {
      // "-" has mass 0 and no isotopeTable entry.
      elementMasses.put("-", 0.0);
      // Each element mass here equals the first, lightest entry of that element's isotopeTable
      // array, not necessarily the most abundant one. For example, He is 3.016030 here, while
      // isotopeTable lists 4.00260 at abundance 0.99999862.
      elementMasses.put("H", 1.0078246);
      elementMasses.put("He", 3.016030);
      elementMasses.put("Li", 6.015121);
      elementMasses.put("Be", 9.012182);
      elementMasses.put("B", 10.012937);
      // Carbon is exactly 12, the reference against which every other mass in both tables is
      // expressed.
      elementMasses.put("C", 12.000000);
      elementMasses.put("N", 14.0030732);
      // N15 and 15N (below) hold the same mass. isotopeTable has only the N15 key, where it is a
      // single peak at full abundance.
      elementMasses.put("N15", 15.0001088);
      elementMasses.put("O", 15.9949141);
      elementMasses.put("F", 18.9984032);
      elementMasses.put("Ne", 19.992435);
      elementMasses.put("Na", 22.989767);
      elementMasses.put("Mg", 23.985042);
      elementMasses.put("Al", 26.981539);
      elementMasses.put("Si", 27.976927);
      elementMasses.put("P", 30.973762);
      // Sulfur is read by getElementMapFromMonoMass and by the massScale formula at the end of
      // this block, together with C, H, N and O.
      elementMasses.put("S", 31.97207);
      elementMasses.put("Cl", 34.9688531);
      elementMasses.put("Ar", 35.967545);
      elementMasses.put("K", 38.963707);
      elementMasses.put("Ca", 39.962591);
      elementMasses.put("Sc", 44.955910);
      elementMasses.put("Ti", 45.952629);
      elementMasses.put("V", 49.947161);
      elementMasses.put("Cr", 49.946046);
      elementMasses.put("Mn", 54.938047);
      elementMasses.put("Fe", 53.939612);
      elementMasses.put("Co", 58.933198);
      elementMasses.put("Ni", 57.935346);
      elementMasses.put("Cu", 62.939598);
      elementMasses.put("Zn", 63.929145);
      elementMasses.put("Ga", 68.925580);
      elementMasses.put("Ge", 69.92425);
      elementMasses.put("As", 74.921594);
      elementMasses.put("Se", 73.922475);
      elementMasses.put("Br", 78.918336);
      elementMasses.put("Kr", 77.914);
      elementMasses.put("Rb", 84.911794);
      elementMasses.put("Sr", 83.913430);
      elementMasses.put("Y", 88.905849);
      elementMasses.put("Zr", 89.904703);
      elementMasses.put("Nb", 92.906377);
      elementMasses.put("Mo", 91.906808);
      // Tc, Pm and several of the heaviest elements carry whole-number masses, matching their
      // single full-abundance peaks in isotopeTable.
      elementMasses.put("Tc", 98.0);
      elementMasses.put("Ru", 95.907599);
      elementMasses.put("Rh", 102.9055);
      elementMasses.put("Pd", 101.905634);
      elementMasses.put("Ag", 106.905092);
      elementMasses.put("Cd", 105.906461);
      elementMasses.put("In", 112.904061);
      elementMasses.put("Sn", 111.904826);
      elementMasses.put("Sb", 120.903821);
      elementMasses.put("Te", 119.904048);
      elementMasses.put("I", 126.904473);
      elementMasses.put("Xe", 123.905894);
      elementMasses.put("Cs", 132.905429);
      elementMasses.put("Ba", 129.906282);
      elementMasses.put("La", 137.907110);
      elementMasses.put("Ce", 135.907140);
      elementMasses.put("Pr", 140.907647);
      elementMasses.put("Nd", 141.907719);
      elementMasses.put("Pm", 145.0);
      elementMasses.put("Sm", 143.911998);
      elementMasses.put("Eu", 150.919847);
      elementMasses.put("Gd", 151.919786);
      elementMasses.put("Tb", 158.925342);
      elementMasses.put("Dy", 155.925277);
      elementMasses.put("Ho", 164.930319);
      elementMasses.put("Er", 161.928775);
      elementMasses.put("Tm", 168.934212);
      elementMasses.put("Yb", 167.933894);
      elementMasses.put("Lu", 174.940770);
      elementMasses.put("Hf", 173.940044);
      elementMasses.put("Ta", 179.947462);
      elementMasses.put("W", 179.946701);
      elementMasses.put("Re", 184.952951);
      elementMasses.put("Os", 183.952488);
      elementMasses.put("Ir", 190.960584);
      elementMasses.put("Pt", 189.959917);
      elementMasses.put("Au", 196.966543);
      elementMasses.put("Hg", 195.965807);
      elementMasses.put("Tl", 202.972320);
      elementMasses.put("Pb", 203.973020);
      elementMasses.put("Bi", 208.980374);
      elementMasses.put("Po", 209.0);
      elementMasses.put("At", 210.0);
      elementMasses.put("Rn", 222.0);
      elementMasses.put("Fr", 223.0);
      elementMasses.put("Ra", 226.025000);
      elementMasses.put("Th", 232.038054);
      elementMasses.put("Pa", 231.035900);
      elementMasses.put("U", 234.040946);
      elementMasses.put("Np", 237.048000);
      elementMasses.put("Pu", 244.0);
      elementMasses.put("Am", 243.0);
      elementMasses.put("Cm", 247.0);
      elementMasses.put("Bk", 247.0);
      elementMasses.put("Cf", 251.0);
      elementMasses.put("Es", 252.0);
      elementMasses.put("Fm", 257.0);
      elementMasses.put("Md", 258.0);
      elementMasses.put("No", 259.0);
      elementMasses.put("Lr", 260.0);
      
      
      //here are the common isotopes
      elementMasses.put("13C", 13.0033554);
      // These isotope keys exist only in this map; none of them has an isotopeTable entry, so
      // calculateIsotopePeaks cannot take them as formula keys.
      elementMasses.put("15N", 15.0001088);
      elementMasses.put("18O", 17.9991616);
      elementMasses.put("2H", 2.0141021);
      
      //here are the common sugars
      elementMasses.put("dHex", 6. * elementMasses.get("C") + 4. * elementMasses.get("O") + 10. * elementMasses.get("H"));
      // Each group entry reads C, H, N, O, P or S from this same map, so these lines must stay
      // after the element entries or get would return null and unboxing would fail.
      elementMasses.put("Hep", 7. * elementMasses.get("C") + 6. * elementMasses.get("O") + 12. * elementMasses.get("H"));
      // Hex is C6H10O5: 72 + 79.97457 + 10.07825 = 162.05282, which is a hexose formula minus one
      // water.
      elementMasses.put("Hex", 6. * elementMasses.get("C") + 5. * elementMasses.get("O") + 10. * elementMasses.get("H"));
      elementMasses.put("HexA", 6. * elementMasses.get("C") + 6. * elementMasses.get("O") + 8. * elementMasses.get("H"));
      elementMasses.put("HexN", 6. * elementMasses.get("C") + 4. * elementMasses.get("O") + 11. * elementMasses.get("H") + elementMasses.get("N"));
      // HexNAc is C8H13NO5: 96 + 79.97457 + 14.00307 + 13.10172 = 203.07936.
      elementMasses.put("HexNAc", 8. * elementMasses.get("C") + 5. * elementMasses.get("O") + elementMasses.get("N") + 13. * elementMasses.get("H"));
      elementMasses.put("Kdn", 9. * elementMasses.get("C") + 14. * elementMasses.get("H") + 8. * elementMasses.get("O"));
      elementMasses.put("Kdo", 8. * elementMasses.get("C") + 12. * elementMasses.get("H") + 7. * elementMasses.get("O"));
      elementMasses.put("NeuAc", 11. * elementMasses.get("C") + 17. * elementMasses.get("H") + 8. * elementMasses.get("O") + elementMasses.get("N"));
      elementMasses.put("NeuGc", 11. * elementMasses.get("C") + 17. * elementMasses.get("H") + 9. * elementMasses.get("O") + elementMasses.get("N"));
      elementMasses.put("Pent", 5. * elementMasses.get("C") + 4. * elementMasses.get("O") + 8. * elementMasses.get("H"));
      // Phos is HPO3: 1.00782 + 30.97376 + 47.98474 = 79.96633. Sulf below is SO3 at 79.95681.
      elementMasses.put("Phos", 3. * elementMasses.get("O") + elementMasses.get("H") + elementMasses.get("P"));
      elementMasses.put("Sulf", elementMasses.get("S") + 3. * elementMasses.get("O"));
      
      //water
      elementMasses.put("Water", 2. * elementMasses.get("H") + elementMasses.get("O"));
      
      //more chemical groups
      elementMasses.put("Me", elementMasses.get("C") + 2. * elementMasses.get("H"));
      // Ac here is the C2H2O group, 24 + 2.01565 + 15.99491 = 42.01056. isotopeTable uses the same
      // key for a single peak at 227.028, so the two maps give Ac different meanings.
      elementMasses.put("Ac", 2. * elementMasses.get("C") + 2. * elementMasses.get("H") + elementMasses.get("O"));
      
      //isotope masses and natural abundances per element
      IsotopePeak[] ip = new IsotopePeak[2];
      // Abundances are fractions of 1. Hydrogen's second entry matches the 2H mass in
      // elementMasses.
      ip[0] = new IsotopePeak(1.0078246, 0.99985);
      ip[1] = new IsotopePeak(2.0141021, 0.00015);
      isotopeTable.put("H", ip);
      
      // The map stores the array object itself, so each element needs a freshly allocated array
      // before its slots are set. Reusing the old one would overwrite the previous element's
      // entry.
      ip = new IsotopePeak[2];
      ip[0] = new IsotopePeak(3.016030, 0.00000138);
      ip[1] = new IsotopePeak(4.00260, 0.99999862);
      isotopeTable.put("He", ip);
      
      ip = new IsotopePeak[2];
      ip[0] = new IsotopePeak(6.015121, 0.0750);
      ip[1] = new IsotopePeak(7.016003, 0.9250);
      isotopeTable.put("Li", ip);
      
      ip = new IsotopePeak[1];
      // A single peak at abundance 1.0 acts as a pure mass shift in convolve: it adds its mass per
      // atom without widening the pattern.
      ip[0] = new IsotopePeak(9.012182, 1.0);
      isotopeTable.put("Be", ip);
      
      ip = new IsotopePeak[2];
      ip[0] = new IsotopePeak(10.012937, 0.199);
      ip[1] = new IsotopePeak(11.009305, 0.801);
      isotopeTable.put("B", ip);
      
      ip = new IsotopePeak[2];
      // The 13C abundance dominates the second peak of carbon-rich formulas. For example, 44
      // carbons alone give a second-to-first peak ratio near 44 × 0.01107 / 0.98893 ≈ 0.49.
      ip[0] = new IsotopePeak(12.000000, 0.98893);
      ip[1] = new IsotopePeak(13.0033554, 0.01107);
      isotopeTable.put("C", ip);
      
      ip = new IsotopePeak[2];
      ip[0] = new IsotopePeak(14.0030732, 0.996337);
      ip[1] = new IsotopePeak(15.0001088, 0.003663);
      isotopeTable.put("N", ip);
      
      // Marking an atom as N15 in a formula counts it as pure 15N, with no spread.
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(15.0001088, 1.0);
      isotopeTable.put("N15", ip);
      
      ip = new IsotopePeak[3];
      // Oxygen spans three positions, so each oxygen factor can widen a product by two slots
      // before trimming.
      ip[0] = new IsotopePeak(15.9949141, 0.99759);
      ip[1] = new IsotopePeak(16.9991322, 0.000374);
      ip[2] = new IsotopePeak(17.9991616, 0.002036);
      isotopeTable.put("O", ip);
      
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(18.9984032, 1.0);
      isotopeTable.put("F", ip);
      
      ip = new IsotopePeak[3];
      ip[0] = new IsotopePeak(19.992435, 0.9048);
      ip[1] = new IsotopePeak(20.993843, 0.0027);
      ip[2] = new IsotopePeak(21.991383, 0.0925);
      isotopeTable.put("Ne", ip);
      
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(22.989767, 1.0);
      isotopeTable.put("Na", ip);
      
      ip = new IsotopePeak[3];
      ip[0] = new IsotopePeak(23.985042, 0.7899);
      ip[1] = new IsotopePeak(24.985837, 0.1000);
      ip[2] = new IsotopePeak(25.982593, 0.1101);
      isotopeTable.put("Mg", ip);
      
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(26.981539, 1.0);
      isotopeTable.put("Al", ip);
      
      ip = new IsotopePeak[3];
      ip[0] = new IsotopePeak(27.976927, 0.9223);
      ip[1] = new IsotopePeak(28.976495, 0.0467);
      ip[2] = new IsotopePeak(29.973770, 0.0310);
      isotopeTable.put("Si", ip);
      
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(30.973762, 1.0);
      isotopeTable.put("P", ip);
      
      ip = new IsotopePeak[4];
      // Sulfur spans four positions, so each sulfur factor can widen a product by three slots.
      ip[0] = new IsotopePeak(31.97207, 0.9502);
      ip[1] = new IsotopePeak(32.971456, 0.0075);
      ip[2] = new IsotopePeak(33.967866, 0.0421);
      ip[3] = new IsotopePeak(35.96708, 0.0002);
      isotopeTable.put("S", ip);
      
      ip = new IsotopePeak[2];
      ip[0] = new IsotopePeak(34.9688531, 0.75529);
      ip[1] = new IsotopePeak(36.9659034, 0.24471);
      isotopeTable.put("Cl", ip);
      
      ip = new IsotopePeak[3];
      ip[0] = new IsotopePeak(35.967545, 0.00337);
      ip[1] = new IsotopePeak(37.962732, 0.00063);
      ip[2] = new IsotopePeak(39.962384, 0.9960);
      isotopeTable.put("Ar", ip);
      
      ip = new IsotopePeak[3];
      ip[0] = new IsotopePeak(38.963707, 0.932581);
      ip[1] = new IsotopePeak(39.963999, 0.000117);
      ip[2] = new IsotopePeak(40.961825, 0.067302);
      isotopeTable.put("K", ip);
      
      // Calcium has six positions, so one calcium atom adds five slots to a product before
      // trimming.
      ip = new IsotopePeak[6];
      ip[0] = new IsotopePeak(39.962591, 0.96941);
      ip[1] = new IsotopePeak(41.958618, 0.00647);
      ip[2] = new IsotopePeak(42.958766, 0.00135);
      ip[3] = new IsotopePeak(43.955480, 0.02086);
      ip[4] = new IsotopePeak(45.953689, 0.00004);
      ip[5] = new IsotopePeak(47.952533, 0.00187);
      isotopeTable.put("Ca", ip);
      
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(44.955910, 1.0);
      isotopeTable.put("Sc", ip);
      
      ip = new IsotopePeak[5];
      ip[0] = new IsotopePeak(45.952629, 0.0800);
      ip[1] = new IsotopePeak(46.951764, 0.0730);
      ip[2] = new IsotopePeak(47.947947, 0.7380);
      ip[3] = new IsotopePeak(48.947871, 0.0550);
      ip[4] = new IsotopePeak(49.944792, 0.0540);
      isotopeTable.put("Ti", ip);
      
      ip = new IsotopePeak[2];
      ip[0] = new IsotopePeak(49.947161, 0.0025);
      ip[1] = new IsotopePeak(50.943962, 0.9975);
      isotopeTable.put("V", ip);
      
      ip = new IsotopePeak[4];
      ip[0] = new IsotopePeak(49.946046, 0.04345);
      ip[1] = new IsotopePeak(51.940509, 0.83790);
      ip[2] = new IsotopePeak(52.940651, 0.09500);
      ip[3] = new IsotopePeak(53.938882, 0.02365);
      isotopeTable.put("Cr", ip);
      
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(54.938047, 1.0);
      isotopeTable.put("Mn", ip);
      
      ip = new IsotopePeak[4];
      ip[0] = new IsotopePeak(53.939612, 0.0590);
      ip[1] = new IsotopePeak(55.934939, 0.9172);
      ip[2] = new IsotopePeak(56.935396, 0.0210);
      ip[3] = new IsotopePeak(57.933277, 0.0028);
      isotopeTable.put("Fe", ip);
      
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(58.933198, 1.0);
      isotopeTable.put("Co", ip);
      
      ip = new IsotopePeak[5];
      ip[0] = new IsotopePeak(57.935346, 0.68270);
      ip[1] = new IsotopePeak(59.930788, 0.26100);
      ip[2] = new IsotopePeak(60.931058, 0.01130);
      ip[3] = new IsotopePeak(61.928346, 0.03590);
      ip[4] = new IsotopePeak(63.927968, 0.00910);
      isotopeTable.put("Ni", ip);
      
      ip = new IsotopePeak[2];
      ip[0] = new IsotopePeak(62.939598, 0.69170);
      ip[1] = new IsotopePeak(64.927793, 0.30830);
      isotopeTable.put("Cu", ip);
      
      ip = new IsotopePeak[5];
      ip[0] = new IsotopePeak(63.929145, 0.4860);
      ip[1] = new IsotopePeak(65.926034, 0.2790);
      ip[2] = new IsotopePeak(66.927129, 0.0410);
      ip[3] = new IsotopePeak(67.924846, 0.1880);
      ip[4] = new IsotopePeak(69.925325, 0.0060);
      isotopeTable.put("Zn", ip);
      
      ip = new IsotopePeak[2];
      ip[0] = new IsotopePeak(68.925580, 0.60108);
      ip[1] = new IsotopePeak(70.924700, 0.39892);
      isotopeTable.put("Ga", ip);
      
      ip = new IsotopePeak[5];
      ip[0] = new IsotopePeak(69.924250, 0.20500);
      ip[1] = new IsotopePeak(71.922079, 0.27400);
      ip[2] = new IsotopePeak(72.923463, 0.07800);
      ip[3] = new IsotopePeak(73.921177, 0.36500);
      ip[4] = new IsotopePeak(75.921401, 0.07800);
      isotopeTable.put("Ge", ip);
      
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(74.921594, 1.0);
      isotopeTable.put("As", ip);
      
      ip = new IsotopePeak[6];
      ip[0] = new IsotopePeak(73.922475, 0.0090);
      ip[1] = new IsotopePeak(75.919212, 0.0910);
      ip[2] = new IsotopePeak(76.919912, 0.0760);
      ip[3] = new IsotopePeak(77.919000, 0.2360);
      ip[4] = new IsotopePeak(79.916520, 0.4990);
      ip[5] = new IsotopePeak(81.916698, 0.0890);
      isotopeTable.put("Se", ip);
      
      ip = new IsotopePeak[2];
      ip[0] = new IsotopePeak(78.918336, 0.50690);
      ip[1] = new IsotopePeak(80.916289, 0.49310);
      isotopeTable.put("Br", ip);
      
      ip = new IsotopePeak[6];
      ip[0] = new IsotopePeak(77.914000, 0.00350);
      ip[1] = new IsotopePeak(79.916380, 0.02250);
      ip[2] = new IsotopePeak(81.913482, 0.11600);
      ip[3] = new IsotopePeak(82.914135, 0.11500);
      ip[4] = new IsotopePeak(83.911507, 0.57000);
      ip[5] = new IsotopePeak(85.910616, 0.17300);
      isotopeTable.put("Kr", ip);
      
      ip = new IsotopePeak[2];
      ip[0] = new IsotopePeak(84.911794, 0.7217);
      ip[1] = new IsotopePeak(86.909187, 0.2783);
      isotopeTable.put("Rb", ip);
      
      ip = new IsotopePeak[4];
      ip[0] = new IsotopePeak(83.913430, 0.0056);
      ip[1] = new IsotopePeak(85.909267, 0.0986);
      ip[2] = new IsotopePeak(86.908884, 0.0700);
      ip[3] = new IsotopePeak(87.905619, 0.8258);
      isotopeTable.put("Sr", ip);
      
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(88.905849, 1.0);
      isotopeTable.put("Y", ip);
      
      ip = new IsotopePeak[5];
      ip[0] = new IsotopePeak(89.904703, 0.51450);
      ip[1] = new IsotopePeak(90.905644, 0.11220);
      ip[2] = new IsotopePeak(91.905039, 0.17150);
      ip[3] = new IsotopePeak(93.906314, 0.17380);
      ip[4] = new IsotopePeak(95.908275, 0.02800);
      isotopeTable.put("Zr", ip);
      
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(92.906377, 1.0);
      isotopeTable.put("Nb", ip);
      
      ip = new IsotopePeak[7];
      ip[0] = new IsotopePeak(91.906808, 0.1484);
      ip[1] = new IsotopePeak(93.905085, 0.0925);
      ip[2] = new IsotopePeak(94.905840, 0.1592);
      ip[3] = new IsotopePeak(95.904678, 0.1668);
      ip[4] = new IsotopePeak(96.906020, 0.0955);
      ip[5] = new IsotopePeak(97.905406, 0.2413);
      ip[6] = new IsotopePeak(99.907477, 0.0963);
      isotopeTable.put("Mo", ip);
      
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(98.000000, 1.0);
      isotopeTable.put("Tc", ip);
      
      ip = new IsotopePeak[7];
      ip[0] = new IsotopePeak(95.907599, 0.0554);
      ip[1] = new IsotopePeak(97.905287, 0.0186);
      ip[2] = new IsotopePeak(98.905939, 0.1270);
      ip[3] = new IsotopePeak(99.904219, 0.1260);
      ip[4] = new IsotopePeak(100.905582, 0.1710);
      ip[5] = new IsotopePeak(101.904348, 0.3160);
      ip[6] = new IsotopePeak(103.905424, 0.1860);
      isotopeTable.put("Ru", ip);
      
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(102.905500, 1.0);
      isotopeTable.put("Rh", ip);
      
      ip = new IsotopePeak[6];
      ip[0] = new IsotopePeak(101.905634, 0.0102);
      ip[1] = new IsotopePeak(103.904029, 0.1114);
      ip[2] = new IsotopePeak(104.905079, 0.2233);
      ip[3] = new IsotopePeak(105.903478, 0.2733);
      ip[4] = new IsotopePeak(107.903895, 0.2646);
      ip[5] = new IsotopePeak(109.905167, 0.1172);
      isotopeTable.put("Pd", ip);
      
      ip = new IsotopePeak[2];
      ip[0] = new IsotopePeak(106.905092, 0.51839);
      ip[1] = new IsotopePeak(108.904757, 0.48161);
      isotopeTable.put("Ag", ip);
      
      ip = new IsotopePeak[8];
      ip[0] = new IsotopePeak(105.906461, 0.0125);
      ip[1] = new IsotopePeak(107.904176, 0.0089);
      ip[2] = new IsotopePeak(109.903005, 0.1249);
      ip[3] = new IsotopePeak(110.904182, 0.1280);
      ip[4] = new IsotopePeak(111.902758, 0.2413);
      ip[5] = new IsotopePeak(112.904400, 0.1222);
      ip[6] = new IsotopePeak(113.903357, 0.2873);
      ip[7] = new IsotopePeak(115.904754, 0.0749);
      isotopeTable.put("Cd", ip);
      
      ip = new IsotopePeak[2];
      ip[0] = new IsotopePeak(112.904061, 0.0430);
      ip[1] = new IsotopePeak(114.903880, 0.9570);
      isotopeTable.put("In", ip);
      
      // Tin has the longest list in this table, ten positions, so a single tin atom widens a
      // product by nine slots.
      ip = new IsotopePeak[10];
      ip[0] = new IsotopePeak(111.904826, 0.0097); 
      ip[1] = new IsotopePeak(113.902784, 0.0065); 
      ip[2] = new IsotopePeak(114.903348, 0.0036); 
      ip[3] = new IsotopePeak(115.901747, 0.1453); 
      ip[4] = new IsotopePeak(116.902956, 0.0768); 
      ip[5] = new IsotopePeak(117.901609, 0.2422); 
      ip[6] = new IsotopePeak(118.903310, 0.0858); 
      ip[7] = new IsotopePeak(119.902200, 0.3259); 
      ip[8] = new IsotopePeak(121.903440, 0.0463); 
      ip[9] = new IsotopePeak(123.905274, 0.0579); 
      isotopeTable.put("Sn", ip);
      
      ip = new IsotopePeak[2];
      ip[0] = new IsotopePeak(120.903821, 0.5740);
      ip[1] = new IsotopePeak(122.904216, 0.4260);
      isotopeTable.put("Sb", ip);
      
      ip = new IsotopePeak[8];
      ip[0] = new IsotopePeak(119.904048, 0.00095); 
      ip[1] = new IsotopePeak(121.903054, 0.02590); 
      ip[2] = new IsotopePeak(122.904271, 0.00905); 
      ip[3] = new IsotopePeak(123.902823, 0.04790); 
      ip[4] = new IsotopePeak(124.904433, 0.07120); 
      ip[5] = new IsotopePeak(125.903314, 0.18930); 
      ip[6] = new IsotopePeak(127.904463, 0.31700); 
      ip[7] = new IsotopePeak(129.906229, 0.33870); 
      isotopeTable.put("Te", ip);
      
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(126.904473, 1.0);
      isotopeTable.put("I", ip);
      
      ip = new IsotopePeak[9];
      ip[0] = new IsotopePeak(123.905894, 0.00100);
      ip[1] = new IsotopePeak(125.904281, 0.00090);
      ip[2] = new IsotopePeak(127.903531, 0.01910);
      ip[3] = new IsotopePeak(128.904780, 0.26400);
      ip[4] = new IsotopePeak(129.903509, 0.04100);
      ip[5] = new IsotopePeak(130.905072, 0.21200);
      ip[6] = new IsotopePeak(131.904144, 0.26900);
      ip[7] = new IsotopePeak(133.905395, 0.10400);
      ip[8] = new IsotopePeak(135.907214, 0.08900);
      isotopeTable.put("Xe", ip);
      
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(132.905429, 1.0);
      isotopeTable.put("Cs", ip);
      
      ip = new IsotopePeak[7];
      ip[0] = new IsotopePeak(129.906282, 0.00106);
      ip[1] = new IsotopePeak(131.905042, 0.00101);
      ip[2] = new IsotopePeak(133.904486, 0.0242);
      ip[3] = new IsotopePeak(134.905665, 0.06593);
      ip[4] = new IsotopePeak(135.904553, 0.0785);
      ip[5] = new IsotopePeak(136.905812, 0.1123);
      ip[6] = new IsotopePeak(137.905232, 0.717);
      isotopeTable.put("Ba", ip);
      
      ip = new IsotopePeak[2];
      ip[0] = new IsotopePeak(137.907110, 0.00090);
      ip[1] = new IsotopePeak(138.906347, 0.99910);
      isotopeTable.put("La", ip);
      
      ip = new IsotopePeak[4];
      ip[0] = new IsotopePeak(135.907140, 0.00190);
      ip[1] = new IsotopePeak(137.905985, 0.00250);
      ip[2] = new IsotopePeak(139.905433, 0.88430);
      ip[3] = new IsotopePeak(141.909241, 0.11130);
      isotopeTable.put("Ce", ip);
      
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(140.907647, 1.0);
      isotopeTable.put("Pr", ip);
      
      ip = new IsotopePeak[7];
      ip[0] = new IsotopePeak(141.907719, 0.27130);
      ip[1] = new IsotopePeak(142.909810, 0.12180);
      ip[2] = new IsotopePeak(143.910083, 0.23800);
      ip[3] = new IsotopePeak(144.912570, 0.08300);
      ip[4] = new IsotopePeak(145.913113, 0.17190);
      ip[5] = new IsotopePeak(147.916889, 0.05760);
      ip[6] = new IsotopePeak(149.920887, 0.05640);
      isotopeTable.put("Nd", ip);
      
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(145.000000, 1.0);
      isotopeTable.put("Pm", ip);
      
      ip = new IsotopePeak[7];
      ip[0] = new IsotopePeak(143.911998, 0.0310);
      ip[1] = new IsotopePeak(146.914895, 0.1500);
      ip[2] = new IsotopePeak(147.914820, 0.1130);
      ip[3] = new IsotopePeak(148.917181, 0.1380);
      ip[4] = new IsotopePeak(149.917273, 0.0740);
      ip[5] = new IsotopePeak(151.919729, 0.2670);
      ip[6] = new IsotopePeak(153.922206, 0.2270);
      isotopeTable.put("Sm", ip);
      
      ip = new IsotopePeak[2];
      ip[0] = new IsotopePeak(150.919847, 0.47800);
      ip[1] = new IsotopePeak(152.921225, 0.52200);
      isotopeTable.put("Eu", ip);
      
      ip = new IsotopePeak[7];
      ip[0] = new IsotopePeak(151.919786, 0.00200);
      ip[1] = new IsotopePeak(153.920861, 0.02180); 
      ip[2] = new IsotopePeak(154.922618, 0.14800); 
      ip[3] = new IsotopePeak(155.922118, 0.20470); 
      ip[4] = new IsotopePeak(156.923956, 0.15650); 
      ip[5] = new IsotopePeak(157.924099, 0.24840); 
      ip[6] = new IsotopePeak(159.927049, 0.21860); 
      isotopeTable.put("Gd", ip);
      
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(158.925342, 1.0);
      isotopeTable.put("Tb", ip);
      
      ip = new IsotopePeak[7];
      ip[0] = new IsotopePeak(155.925277, 0.000600);
      ip[1] = new IsotopePeak(157.924403, 0.001000);
      ip[2] = new IsotopePeak(159.925193, 0.023400);
      ip[3] = new IsotopePeak(160.926930, 0.189000);
      ip[4] = new IsotopePeak(161.926795, 0.255000);
      ip[5] = new IsotopePeak(162.928728, 0.249000);
      ip[6] = new IsotopePeak(163.929171, 0.282000);
      isotopeTable.put("Dy", ip);
      
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(164.930319, 1.0);
      isotopeTable.put("Ho", ip);
      
      ip = new IsotopePeak[6];
      ip[0] = new IsotopePeak(161.928775, 0.00140);
      ip[1] = new IsotopePeak(163.929198, 0.01610);
      ip[2] = new IsotopePeak(165.930290, 0.33600);
      ip[3] = new IsotopePeak(166.932046, 0.22950);
      ip[4] = new IsotopePeak(167.932368, 0.26800);
      ip[5] = new IsotopePeak(169.935461, 0.14900);
      isotopeTable.put("Er", ip);
      
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(168.934212, 1.0);
      isotopeTable.put("Tm", ip);
      
      ip = new IsotopePeak[7];
      ip[0] = new IsotopePeak(167.933894, 0.00130);
      ip[1] = new IsotopePeak(169.934759, 0.03050);
      ip[2] = new IsotopePeak(170.936323, 0.14300);
      ip[3] = new IsotopePeak(171.936378, 0.21900);
      ip[4] = new IsotopePeak(172.938208, 0.16120);
      ip[5] = new IsotopePeak(173.938859, 0.31800);
      ip[6] = new IsotopePeak(175.942564, 0.12700);
      isotopeTable.put("Yb", ip);
      
      ip = new IsotopePeak[2];
      ip[0] = new IsotopePeak(174.940770, 0.9741);
      ip[1] = new IsotopePeak(175.942679, 0.0259);
      isotopeTable.put("Lu", ip);
      
      ip = new IsotopePeak[6];
      ip[0] = new IsotopePeak(173.940044, 0.0016200);
      ip[1] = new IsotopePeak(175.941406, 0.0520600);
      ip[2] = new IsotopePeak(176.943217, 0.1860600);
      ip[3] = new IsotopePeak(177.943696, 0.2729700);
      ip[4] = new IsotopePeak(178.945812, 0.1362900);
      ip[5] = new IsotopePeak(179.946545, 0.3510000);
      isotopeTable.put("Hf", ip);
      
      ip = new IsotopePeak[2];
      ip[0] = new IsotopePeak(179.947462, 0.00012);
      ip[1] = new IsotopePeak(180.947992, 0.99988);
      isotopeTable.put("Ta", ip);
      
      ip = new IsotopePeak[5];
      ip[0] = new IsotopePeak(179.946701, 0.001200);
      ip[1] = new IsotopePeak(181.948202, 0.263000);
      ip[2] = new IsotopePeak(182.950220, 0.142800);
      ip[3] = new IsotopePeak(183.950928, 0.307000);
      ip[4] = new IsotopePeak(185.954357, 0.286000);
      isotopeTable.put("W", ip);
      
      ip = new IsotopePeak[2];
      ip[0] = new IsotopePeak(184.952951, 0.3740);
      ip[1] = new IsotopePeak(186.955744, 0.6260);
      isotopeTable.put("Re", ip);
      
      ip = new IsotopePeak[7];
      ip[0] = new IsotopePeak(183.952488, 0.000200);
      ip[1] = new IsotopePeak(185.953830, 0.015800);
      ip[2] = new IsotopePeak(186.955741, 0.016000);
      ip[3] = new IsotopePeak(187.955860, 0.133000);
      ip[4] = new IsotopePeak(188.958137, 0.161000);
      ip[5] = new IsotopePeak(189.958436, 0.264000);
      ip[6] = new IsotopePeak(191.961467, 0.410000);
      isotopeTable.put("Os", ip);
      
      ip = new IsotopePeak[2];
      ip[0] = new IsotopePeak(190.960584, 0.3730);
      ip[1] = new IsotopePeak(192.962917, 0.6270);
      isotopeTable.put("Ir", ip);
      
      ip = new IsotopePeak[6];
      ip[0] = new IsotopePeak(189.959917, 0.00010);
      ip[1] = new IsotopePeak(191.961019, 0.00790);
      ip[2] = new IsotopePeak(193.962655, 0.32900);
      ip[3] = new IsotopePeak(194.964766, 0.33800);
      ip[4] = new IsotopePeak(195.964926, 0.25300);
      ip[5] = new IsotopePeak(197.967869, 0.07200);
      isotopeTable.put("Pt", ip);
      
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(196.966543, 1.0);
      isotopeTable.put("Au", ip);
      
      ip = new IsotopePeak[7];
      ip[0] = new IsotopePeak(195.965807, 0.0015);
      ip[1] = new IsotopePeak(197.966743, 0.1000);
      ip[2] = new IsotopePeak(198.968254, 0.1690);
      ip[3] = new IsotopePeak(199.968300, 0.2310);
      ip[4] = new IsotopePeak(200.970277, 0.1320);
      ip[5] = new IsotopePeak(201.970617, 0.2980);
      ip[6] = new IsotopePeak(203.973467, 0.0685);
      isotopeTable.put("Hg", ip);
      
      ip = new IsotopePeak[2];
      ip[0] = new IsotopePeak(202.972320, 0.29524);
      ip[1] = new IsotopePeak(204.974401, 0.70476);
      isotopeTable.put("Tl", ip);
      
      ip = new IsotopePeak[4];
      ip[0] = new IsotopePeak(203.973020, 0.0140);
      ip[1] = new IsotopePeak(205.974440, 0.2410);
      ip[2] = new IsotopePeak(206.975872, 0.2210);
      ip[3] = new IsotopePeak(207.976627, 0.5240);
      isotopeTable.put("Pb", ip);
      
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(208.980374, 1.0);
      isotopeTable.put("Bi", ip);
      
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(209.0, 1.0);
      isotopeTable.put("Po", ip);
      
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(210.0, 1.0);
      isotopeTable.put("At", ip);
      
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(222.0, 1.0);
      isotopeTable.put("Rn", ip);
      
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(223.0, 1.0);
      isotopeTable.put("Fr", ip);
      
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(226.025000, 1.000);
      isotopeTable.put("Ra", ip);
      
      // The isotopeTable meaning of Ac is a single heavy peak, unlike the C2H2O group mass stored
      // under the same key in elementMasses.
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(227.028, 1.0);
      isotopeTable.put("Ac", ip);
      
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(232.038054, 1.00000);
      isotopeTable.put("Th", ip);
      
      //Protactinium
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(231.035900, 1.0000);
      isotopeTable.put("Pa", ip);
      
      //Uranium
      ip = new IsotopePeak[3];
      ip[0] = new IsotopePeak(234.040946, 0.000055);
      ip[1] = new IsotopePeak(235.043924, 0.007200);
      ip[2] = new IsotopePeak(238.050784, 0.992745);
      // The three uranium abundances sum to exactly 1.0. The lightest entry, 234.040946, is the
      // value stored for U in elementMasses.
      isotopeTable.put("U", ip);
      
      //Neptunium
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(237.048000, 1.0000);
      isotopeTable.put("Np", ip);
      
      //Plutonium
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(244.0, 1.0);
      isotopeTable.put("Pu", ip);
      
      //Americium
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(243.0, 1.0);
      isotopeTable.put("Am", ip);
      
      //Curium
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(247.0, 1.0);
      isotopeTable.put("Cm", ip);
      
      //Berkelium
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(247.0, 1.0);
      isotopeTable.put("Bk", ip);
      
      //Californium
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(251.0, 1.0);
      isotopeTable.put("Cf", ip);
      
      //Einsteinium
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(252.0, 1.0);
      isotopeTable.put("Es", ip);
      
      //Fermium
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(257.0, 1.0);
      isotopeTable.put("Fm", ip);
      
      //Mendelevium
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(258.0, 1.0);
      isotopeTable.put("Md", ip);
      
      //Nobelium
      ip = new IsotopePeak[1];
      ip[0] = new IsotopePeak(259.0, 1.0);
      isotopeTable.put("No", ip);
      
      //Lawrencium
      ip = new IsotopePeak[1];
      // This is the last table entry; the massScale computation that follows reads only the C, H,
      // N, O and S masses.
      ip[0] = new IsotopePeak(260.0, 1.0);
      isotopeTable.put("Lr", ip);
      
      //this factor is the conversion factor from mass to number of atoms of various elements, weighted by natural occurrence
      massScale = 1.0 / (
            4.9384 * elementMasses.get("C") +
            7.7583 * elementMasses.get("H") +
            1.3577 * elementMasses.get("N") +
            1.4773 * elementMasses.get("O") +
            0.0417 * elementMasses.get("S"));
   }
   
   /**
    * Immutable mass and abundance pair, used for table entries, convolution results and the mass
    * -1 markers of empty slots. It keeps Object's identity equals, which removeBelow relies on.
    */
   final static class IsotopePeak
   {
      /**
       * Mass in the same unit as elementMasses; convolve sets it to -1 for a slot with zero
       * abundance.
       */
      public final double mass;
      /**
       * Fraction of the total: table values lie between 0 and 1, and convolution products stay in
       * that range.
       */
      public final double abundance;
      
      public IsotopePeak(final double mass, final double abundance)
      {
         this.mass = mass;
         this.abundance = abundance;
      }
   }
}
