// Stand-in for the math library's Equations class, which is outside this project and no
// registry serves: only the members the station calls, each computed by JAMA.
package rs.ac.bg.etf.kdp.math;

import Jama.EigenvalueDecomposition;
import Jama.LUDecomposition;
import Jama.Matrix;

public class Equations
{
	public Equations() {}

	// x with a*x = b
	public double[] solve(double[][] a, double[] b)
	{
		return new Matrix(a).solve(new Matrix(b, b.length)).getColumnPackedCopy();
	}

	// a*x
	public double[] calculate(double[][] a, double[] x)
	{
		return new Matrix(a).times(new Matrix(x, x.length)).getColumnPackedCopy();
	}

	// L and U of the row-pivoted a in one matrix: U on and above the diagonal, L's multipliers below it
	public double[][] getLUDecomposition(double[][] a)
	{
		LUDecomposition lu = new LUDecomposition(new Matrix(a));
		double[][] l = lu.getL().getArray(), u = lu.getU().getArray();
		for (int i = 0; i < u.length; i++)
			for (int j = 0; j < i; j++)
				u[i][j] = l[i][j];
		return u;
	}

	// the eigenvalues (real parts)
	public double[] getEigenvalueDecomposition(double[][] a)
	{
		return new EigenvalueDecomposition(new Matrix(a)).getRealEigenvalues();
	}

	public double[][] getInverseMatrix(double[][] a)
	{
		return new Matrix(a).inverse().getArray();
	}

	public double getMatrixDeterminant(double[][] a)
	{
		return new Matrix(a).det();
	}
}
