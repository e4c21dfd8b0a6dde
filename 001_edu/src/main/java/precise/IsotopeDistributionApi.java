package precise;

import java.util.List;

/**
 * Theoretical isotope envelope of a neutral mass, built on IsotopeDistribution with a composition
 * estimated from the mass.
 */
public class IsotopeDistributionApi
{
   // Trailing isotope peaks below this share of the envelope are left out.
   private static final double MIN_ABUNDANCE = 0.01;

   private final IsotopeDistribution distribution = new IsotopeDistribution(1.0e-6);

   /**
    * Returns the relative abundances of the isotope peaks, monoisotopic first and one entry per
    * extra neutron, normalised to sum 1. The envelope ends at its last peak of at least 1%.
    * Example: 1000 Da gives 4 entries, roughly 0.56, 0.31, 0.10 and 0.02.
    */
   public double[] getTheoIsotopeDistribution(final double mass)
   {
      final List<IsotopeDistribution.IsotopePeak> peaks =
            distribution.calculateIsotopePeaks(distribution.getElementMapFromMonoMass(mass));
      // Starts at 1 so the monoisotopic peak is always returned, even when every peak is below 1%.
      int length = 1;
      // Peaks under 1% that come before the last peak of at least 1% are kept. Only the tail is
      // cut.
      for (int i = 0; i < peaks.size(); i++)
         if (peaks.get(i).abundance >= MIN_ABUNDANCE)
            length = i + 1;

      final double[] abundances = new double[length];
      double sum = 0;
      for (int i = 0; i < length; i++)
      {
         abundances[i] = peaks.get(i).abundance;
         sum += abundances[i];
      }
      // Normalised over the kept peaks only, so the sum is 1 despite the dropped tail.
      for (int i = 0; i < length; i++)
         abundances[i] /= sum;
      return abundances;
   }
}
