/*
 * Decides how to answer an association request and builds either a Reject or an Acknowledge.
 * Titles are checked first. Each proposed presentation context then gets a result in the
 * Acknowledge: 0 with a chosen transfer syntax, 4 when the abstract syntax is supported but none
 * of its transfer syntaxes are, and 3 when the abstract syntax is not supported.
 * getResultForAbstractSyntax later finds the result for one abstract syntax by matching context
 * IDs between request and reply.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UID;
import com.garberex.dicom.UIDEntry;

public class ResponsePolicy
{
    public static Response prepareResponse(Request associateRequest, String calledAETitle,
		String[] calledAETitles, int[] supportedAbstractSyntaxes, int transferSyntax, boolean acceptNonMatchingPcIds)
		throws IllegalValueException
	{
		// Wraps the single transfer syntax constant in an array and delegates.
		return prepareResponse(associateRequest, calledAETitle, calledAETitles, supportedAbstractSyntaxes, new int[] {transferSyntax}, acceptNonMatchingPcIds);
	}

	public static Response prepareResponse(Request associateRequest, String calledAETitle, String[] calledAETitles,
		int[] supportedAbstractSyntaxes, int[] supportedTransferSyntaxes, boolean acceptNonMatchingPcIds)
		throws IllegalValueException
	{
		// A null calledAETitle skips the called-title check.
		if (calledAETitle != null && !(associateRequest.getCalledTitle().equals(calledAETitle)))
		{
			return new Reject(Reject.RESULT_PERMANENT, Reject.SOURCE_SERVICE_USER, Reject.REASON_CALLED_AETITLE_NOT_RECOGNIZED);
		}

		// The array is compared with the request's calling title. A null array accepts any calling
		// title, while an empty array rejects every one.
		if (calledAETitles != null)
		{
			boolean isReject = true;

			for (int i = 0; i < calledAETitles.length; i++)
			{
				if (associateRequest.getCallingTitle().equals(calledAETitles[i]))
				{
					isReject = false;
				}
			}

			if (isReject)
			{
				return new Reject(Reject.RESULT_PERMANENT, Reject.SOURCE_SERVICE_USER, Reject.REASON_CALLING_AETITLE_NOT_RECOGNIZED);
			}
		}

		Acknowledge associateAccept = new Acknowledge();
		associateAccept.setCalledTitle(associateRequest.getCalledTitle());
		associateAccept.setCallingTitle(associateRequest.getCallingTitle());
		
		for (int i = 0; i < associateRequest.getPresentationContexts(); i++)
		{
			UIDEntry abstractSyntax = associateRequest.getAbstractSyntax(i);

			for (int j = 0; j < supportedAbstractSyntaxes.length; j++)
			{
				if (abstractSyntax.equals(UID.getUIDEntry(supportedAbstractSyntaxes[j])))
				{
					boolean transferSyntaxMatch = false;

					// The request's transfer syntax order decides the choice, because each
					// proposed syntax is tried in turn against the whole supported list. With
					// request [A, B] and support [B, A], A is accepted.
					for (int k = 0; k < associateRequest.getTransferSyntaxes(i); k++)
					{
						UIDEntry transferSyntax = associateRequest.getTransferSyntax(i, k);

						for (int l = 0; l < supportedTransferSyntaxes.length; l++)
						{
							if (transferSyntax.getConstant() == supportedTransferSyntaxes[l])
							{
								transferSyntaxMatch = true;
								// result 0: acceptance
								associateAccept.addPresentationContext(associateRequest.getID(i),
									0, supportedTransferSyntaxes[l]);

								break;
							}
						}

						if (transferSyntaxMatch)
							break;
					}

					if (!transferSyntaxMatch)
					{
						// result 4: transfer syntaxes not supported
						associateAccept.addPresentationContext(associateRequest.getID(i),
							4, UID.ImplicitVRLittleEndian);
					}

					// Nulling the local marks the context as answered, so the result 3 entry below
					// is skipped.
					abstractSyntax = null;
					break;
				}
			}

			if (abstractSyntax != null)
			{
				// result 3: abstract syntax not supported
				associateAccept.addPresentationContext(associateRequest.getID(i),
					3, UID.ImplicitVRLittleEndian);
			}
		}

		// Unless the flag is set, a request where no context got result 0, including the case of no
		// contexts at all, is rejected as a whole.
		if (!acceptNonMatchingPcIds)
		{
			boolean noContextAccepted = true;

			for (int i = 0; i < associateAccept.getPresentationContexts(); i++)
			{
				if (associateAccept.getResult(i) == 0)
				{
					noContextAccepted = false;
				}
			}

			if (noContextAccepted)
			{
				return new Reject(Reject.RESULT_PERMANENT, Reject.SOURCE_SERVICE_USER, Reject.REASON_NO_REASON_GIVEN);
			}
		}
		
		return associateAccept;
	}

	public static int getResultForAbstractSyntax(Request associateRequest, Acknowledge associateAccept, int abstractSyntax)
		throws IllegalValueException
	{
		// Only the first context proposing that abstract syntax is looked up, even if several
		// contexts propose it.
		for (int i = 0, n = associateRequest.getPresentationContexts(); i < n; i++)
		{
			if (associateRequest.getAbstractSyntax(i).getConstant() == abstractSyntax)
			{
				int pcid = associateRequest.getID(i);

				for (int j = 0; j < associateAccept.getPresentationContexts(); j++)
				{
					if (pcid == associateAccept.getID(j))
					{
						return associateAccept.getResult(j);
					}
				}

				throw new IllegalValueException("no matching presentation context id in request and acknowledge for specified abstract syntax");
			}
		}

		throw new IllegalValueException("abstract syntax not in request");
	}
}
